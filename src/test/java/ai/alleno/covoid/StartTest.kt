package ai.alleno.covoid

import ai.alleno.covoid.ui.activities.AccessAccountActivity
import ai.alleno.covoid.ui.activities.MainActivity
import android.view.View
import app.prefs.TempPrefs
import app.prefs.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun device() = ApiStandIn.start()

    @Test
    fun firstStartResetsStoresRegistersDeviceAndOpensSignIn() {
        UserPrefs.getInstance().saveLogin("stale-token", "stale-uid")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Version 1 must be set by the time the first start returns.
        assertEquals(1, TempPrefs.getInstance().version)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.id_parent).visibility)

        // The device is registered, and the splash stays up 3 s with the main thread free.
        ApiStandIn.until { TempPrefs.getInstance().appId.isNotEmpty() }
        // Nothing is started yet when registration is done; peek leaves the queue as it is, so the
        // wait below can still see the start when it comes.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        ApiStandIn.until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        // The sign-in screen is expected with request code 111.
        assertEquals(111, started.requestCode)
        assertEquals(AccessAccountActivity::class.java.name, started.intent.component!!.className)
        assertTrue(ApiStandIn.lines.any { it.startsWith("POST /api/user/deviceregister") && it.contains("device-1") })
    }

    @Test
    fun withoutServerShowsNoInternetPanelAndTryAgainRetries() {
        // ServerSocket(0) takes a free port and use closes it again, so nothing listens there and
        // connections are refused.
        System.setProperty("api.base.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val connection = activity.findViewById<View>(R.id.id_linear_connection)
        ApiStandIn.until { connection.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.id_parent).visibility)

        System.setProperty("api.base.url", ApiStandIn.url)
        activity.findViewById<View>(R.id.id_button_try_again).performClick()
        // The panel hides as soon as Try again is tapped, before any reply, and the retry then
        // goes on to sign-in.
        assertEquals(View.GONE, connection.visibility)
        ApiStandIn.until { shadowOf(activity).peekNextStartedActivityForResult() != null }
    }
}
