package ai.alleno.covoid.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

/**
 * Receives SMS retriever broadcasts and hands a four-character code from the message to the single
 * registered listener.
 */
public class SMSReceiver extends BroadcastReceiver {

    /**
     * Static, so only one listener exists at a time; each call to startSmsRetriever replaces the
     * previous one.
     */
    private static CodeCallback codeListener;

    /**
     * Starts the SMS retriever and enables this receiver once it has started.
     *
     * @param activity calling the method
     * @param listener receives the code read from the SMS
     */
    public static void startSmsRetriever(final Activity activity, CodeCallback listener) {
        // Stored before the retriever starts, so a message arriving right after start already
        // finds the listener.
        SMSReceiver.codeListener = listener;

        Task<Void> task = SmsRetriever.getClient(activity).startSmsRetriever();
        // The receiver is enabled only when the task succeeds; after a failure its enabled state
        // is left as it was.
        task.addOnSuccessListener(aVoid -> new ComponentToggler().enable(activity, SMSReceiver.class));
        // failures are ignored
        task.addOnFailureListener(e -> {
        });
    }

    /**
     * Retrieves Broadcast SMS messages with verification code
     *
     * @param context context
     * @param intent  broadcast intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
                // Only proceeds when the status code is 0 (success).
                if (status != null && status.getStatusCode() == 0) {
                    String msg = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                    // get 4-digit code by cutting substring with code center characters
                    if (msg != null && codeListener != null) {
                        try {
                            // only passes the code on when it is numeric
                            Integer.parseInt(msg.substring(4, 8));
                            codeListener.onCodeReceived(msg.substring(4, 8));
                        } catch (Exception ex) {
                            // messages without a valid code are ignored
                        }
                    }
                }
            }
        }
    }

    public interface CodeCallback {
        public void onCodeReceived(String code);
    }
}
