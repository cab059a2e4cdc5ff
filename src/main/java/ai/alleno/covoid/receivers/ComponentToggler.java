/*
 * Turns a manifest component of this app on or off at run time through PackageManager, naming it
 * by its class; the setting persists across restarts until changed again.
 */
package ai.alleno.covoid.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ComponentToggler {

    public void disable(Context c, Class<?> clazz) {
        ComponentName componentName = new ComponentName(c, clazz);
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        c.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void enable(Context c, Class<?> clazz) {
        ComponentName componentName = new ComponentName(c, clazz);
        c.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
