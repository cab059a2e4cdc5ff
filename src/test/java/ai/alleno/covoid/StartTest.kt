package ai.alleno.covoid

import ai.alleno.covoid.ui.activities.AccessAccountActivity
import ai.alleno.covoid.ui.activities.MainActivity
import android.provider.Settings
import android.view.View
import app.prefs.TempPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun withoutAccountRegistersDeviceAndOpensSignIn() {
        ApiStandIn.start()
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.id_parent).visibility)

        ApiStandIn.until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(111, started.requestCode)
        assertEquals(AccessAccountActivity::class.java.name, started.intent.component!!.className)
        assertTrue(TempPrefs.getInstance().appId.isNotEmpty())
    }
}
