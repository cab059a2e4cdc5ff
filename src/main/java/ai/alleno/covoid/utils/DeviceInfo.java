/*
 * Builds short text descriptions of the device: the OS version, the Android ID and a display name
 * made from manufacturer and model.
 */
package ai.alleno.covoid.utils;

import android.os.Build;
import android.provider.Settings;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceInfo {

    public final String getAndroidVersion() {
        String androidVersion = Build.VERSION.RELEASE;
        // For SDK level 29 with release "10" this gives "Android SDK: 29 (10)".
        String deviceDetails = "Android SDK: " + android.os.Build.VERSION.SDK_INT + " (" + androidVersion + ")";

        return deviceDetails;
    }

    public final String getAndroidId() {
        // Needs MyApplication.onCreate to have run, since getAppContext throws before that.
        String androidId = Settings.Secure.getString(
                MyApplication.Companion.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Intrinsics.checkExpressionValueIsNotNull(androidId, "Settings.Secure.getStrin\u2026cure.ANDROID_ID\n        )");
        return androidId;
    }

    public final String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        Intrinsics.checkExpressionValueIsNotNull(model, "model");
        Intrinsics.checkExpressionValueIsNotNull(manufacturer, "manufacture");
        // The manufacturer is prefixed unless the model already starts with it, case-sensitively:
        // "Maker" with "M1" gives "Maker M1", and "Maker" with "Maker M1" gives "Maker M1" as
        // well.
        manufacturer = !model.startsWith(manufacturer) ? (manufacturer + " ") + model : model;
        return manufacturer;
    }
}
