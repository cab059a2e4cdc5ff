package library.ui.kit.share.model;

import android.graphics.drawable.Drawable;

/**
 * An app that the share sheet offers, with its label and icon.
 */
public class ShareTarget {

    private final String label;
    private final String packageName;
    private final Drawable icon;

    public ShareTarget(String label, String packageName, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
