package ai.alleno.covoid

import ai.alleno.covoid.services.post.MyFirebaseMessagingService
import android.app.Notification
import android.app.NotificationManager
import android.content.SharedPreferences
import app.prefs.TempPrefs
import app.prefs.UserPrefs
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The application of the running Robolectric environment, whose NotificationManager the tests
     * read.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        ApiStandIn.start()
        // The platform creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "ai.alleno.covoid.firebaseinitprovider")
    }

    @Test
    fun dataMessagePostsItsNotificationAndOneWithoutTitleNothing() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("covoid").addData("title", "Stay safe").addData("body", "Wash your hands").build())
        // Carries only a body; the single() below fails if this message also posted a
        // notification.
        service.onMessageReceived(RemoteMessage.Builder("covoid").addData("body", "No title").build())

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Stay safe", notification.extras.getString(Notification.EXTRA_TITLE))
        // The body is expected as the big text, next to the title and on the channel the app uses.
        assertEquals("Wash your hands", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals("com.zini.corona.channel.one", notification.channelId)
    }

    @Test
    fun eachMessageKeepsItsOwnTextAndOneWithABadImageShowsAtOnce() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        fun message(title: String, body: String, image: String) =
            RemoteMessage.Builder("covoid").addData("title", title).addData("body", body).addData("image", image).build()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The first image is still on its way (the stand-in has none) when the second message comes.
        service.onMessageReceived(message("Test centre open", "Near you", ApiStandIn.url + "/www/centre.png"))
        // "no picture" is not a URL, so this message is expected to post at once.
        service.onMessageReceived(message("Stay home", "Till Monday", "no picture"))
        // At this point only the second message has posted, while the first is still waiting for
        // its image.
        assertEquals("Till Monday", manager.allNotifications.single().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())

        // The safe call skips notifications that have no big text, and the test waits until the
        // first message's body appears.
        ApiStandIn.until { manager.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString() == "Near you" } }
        val first = manager.allNotifications.first { it.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString() == "Near you" }
        assertEquals("Test centre open", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun newTokenIsRegisteredWhenSignedIn() {
        // The saved uid is what the fcm request below must carry as x-uid.
        UserPrefs.getInstance().saveLogin("token-1", "uid-1")
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("fcm-token-1")
        // TempPrefs has no getter for the flag: read its store.
        val prefs = TempPrefs::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(TempPrefs.getInstance()) as SharedPreferences
        // The store is read under the flag's own key, shared_fcm_sent, and the wait lasts until it
        // is true.
        ApiStandIn.until { prefs.getBoolean("shared_fcm_sent", false) }
        // The request line must hold the new token and the uid header.
        assertTrue(ApiStandIn.lines.any { it.startsWith("POST /api/user/fcm") && it.contains("fcm-token-1") && it.contains("x-uid=uid-1") })
    }
}
