package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which no registry serves: it takes the kits the app starts and sends
 * nothing anywhere.
 */
public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
