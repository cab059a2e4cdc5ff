/*
 * Supplies the fixed text for sharing the app: a promotional message ending in a download prompt,
 * and the app's display name.
 */
package ai.alleno.covoid.utils;

import android.app.Activity;

public final class ShareTextProvider {
    public ShareTextProvider(Activity activity) {
    }

    /**
     * The message is one constant with embedded newlines that separate the pitch, the request to
     * share, and the download prompt.
     */
    public final String getShareMessage() {
        String message = "Corona Mukt Bharat let's you analyse your symptoms and health issues, sitting in the privacy and safety of your home, providing genuine and reliable health information from sources like CDC, Mayo Clinic, WHO and MOHFW,\nShare the app with your loved ones.\n\nClick to Download:\n\nhttps://download.example/app";
        return message;
    }

    /**
     * Must stay equal to the name that opens the share message, since the two are separate
     * literals.
     */
    public final String getAppName() {
        return "Corona Mukt Bharat";
    }
}
