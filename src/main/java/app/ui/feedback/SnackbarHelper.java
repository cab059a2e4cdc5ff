/*
 * Shows a long snackbar with the configured background and text colors, placed in the activity's
 * view that has the coordinator layout id, and falls back to a short toast when any step throws.
 * One shared instance holds these settings, so each setter call affects every later message from
 * any caller.
 */
package app.ui.feedback;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import ai.alleno.covoid.R;

/**
 * Helper to show a snackbar for a brief message
 */
public class SnackbarHelper {

    private static SnackbarHelper instance = new SnackbarHelper();
    private int backgroundColor;
    private int textColor;
    /**
     * Snackbar.make needs a view here; if the activity has no view with this id, findViewById
     * returns null, make throws, and the message goes to the toast path.
     */
    private int coordinatorLayoutId = R.id.id_coordinator_layout;

    public static SnackbarHelper getInstance(){
        return instance;
    }

    public SnackbarHelper() {
        backgroundColor = R.color.libraryColorSnackBar;
        textColor = R.color.libraryColorSnackBarText;
    }

    public void setBackgroundColor(int colorRes) {
        backgroundColor = colorRes;
    }

    public void setCoordinatorLayoutId(int id) {
        coordinatorLayoutId = id;
    }

    /**
     * Shows a snackbar.
     * If the snackbar can't be shown (e.g. no coordinator layout) a toast message is shown
     */
    public void showMessage(final Activity activity, final String message) {
        try {
            Snackbar snackbar = Snackbar.make(activity.findViewById(coordinatorLayoutId), message, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            // The color fields hold resource ids, which are turned into actual colors here.
            sbView.setBackgroundColor(activity.getResources().getColor(backgroundColor));
            ((TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(activity.getResources().getColor(textColor));
            snackbar.show();
        }catch (Exception ex) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
