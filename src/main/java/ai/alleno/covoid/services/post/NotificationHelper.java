/*
 * Builds and posts a fixed high-risk-zone alert whose tap opens MainActivity, on the channel and
 * in the group named by hard-coded ids. Each call posts under the same notification id, 1, so a
 * new alert replaces the one already shown instead of adding another.
 */
package ai.alleno.covoid.services.post;

import ai.alleno.covoid.R;
import ai.alleno.covoid.ui.activities.MainActivity;
import app.ui.confirm.SdkVersion;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper {

    public NotificationHelper() {
    }

    public void showNotification(Context context) {

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // update it, rather than creating a new one.
        PendingIntent pi = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // On Android O and later this id must match the channel created in MyApplication.onCreate,
        // or the notification is not displayed.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "com.zini.corona.channel.one");
        b.setContentTitle("High Risk Zone");

        int icon = R.mipmap.ic_launcher;
        b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));

        // With auto-cancel off, tapping the alert opens MainActivity but leaves it in the
        // notification shade.
        b.setAutoCancel(false);
        b.setShowWhen(true);
        b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        b.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        b.setDefaults(NotificationCompat.DEFAULT_SOUND);
        b.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("High Risk Zone");
        bigTextStyle.setSummaryText("High Risk Zone");
        bigTextStyle.bigText("You are in a zone where a COVID-19 suspect and/or case was recently found. Stay cautious.");
        b.setStyle(bigTextStyle);
        b.setContentText("You are in a zone where a COVID-19 suspect and/or case was recently found. Stay cautious.");
        b.setContentIntent(pi);
        b.setSmallIcon(SdkVersion.isLollipopOrHigher() ? R.drawable.image_logo : icon);
        String groupKey = "com.zini.corona.group.one";
        b.setGroup(groupKey);
        Notification n = b.build();

        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.notify(1, n);

    }
}
