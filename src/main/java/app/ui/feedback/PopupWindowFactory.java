package app.ui.feedback;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Creates and shows popup windows.
 */
public class PopupWindowFactory {

    public PopupWindowFactory() {

    }

    /**
     * show the popup with the given view as content, slightly left of the given point
     */
    public PopupWindow showPopup(View cl, Context mContext, Point point) {
        PopupWindow popup = new PopupWindow(mContext);
        popup.setContentView(cl);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable, so the popup takes key input while it is shown.
        popup.setFocusable(true);
        // A non-null background lets a focusable popup close on an outside touch or Back on older
        // platform versions.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(cl, Gravity.NO_GRAVITY, point.x - 80, point.y);
        return popup;
    }

}
