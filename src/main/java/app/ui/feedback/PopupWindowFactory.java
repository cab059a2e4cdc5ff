package app.ui.feedback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import ai.alleno.covoid.R;
import app.ui.confirm.ConfirmDialog;
import shared.common.core.helper.general.HelperPlayStore;

/**
 * Creates and shows popup windows.
 */
public class PopupWindowFactory {

    public PopupWindowFactory() {

    }

    /**
     * show the popup with the given view as content, slightly left of the given point
     */
    public PopupWindow showPopup(View contentView, Context context, Point point) {
        PopupWindow popup = new PopupWindow(context);
        popup.setContentView(contentView);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable, so the popup takes key input while it is shown.
        popup.setFocusable(true);
        // A non-null background lets a focusable popup close on an outside touch or Back on older
        // platform versions.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(contentView, Gravity.NO_GRAVITY, point.x - 80, point.y);
        return popup;
    }

    /**
     * show the popup next to the anchor view, at the anchor's place on the screen
     */
    public PopupWindow showPopup(View contentView, Context context, View anchorView) {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        return showPopup(contentView, context, new Point(location[0], location[1]));
    }

    /**
     * The app-update prompt; its button opens the store page. Type 1 can be put off with "Later",
     * type 2 can't.
     */
    public void showDialog(int type, Context context) {
        final ConfirmDialog dialog = new ConfirmDialog((Activity) context);
        dialog.setMessage(R.string.string_message_update_available);
        dialog.setPositiveButton(R.string.string_button_name_update, confirmDialog -> {
            confirmDialog.dismiss();
            new HelperPlayStore(context).rateApp();
        });
        if (type == 1) {
            dialog.setNegativeButton(R.string.string_button_name_later, ConfirmDialog::dismiss);
        } else {
            dialog.setCancelable(false);
        }
        dialog.show();
    }

}
