package ai.alleno.covoid

import ai.alleno.covoid.ui.activities.MainActivity
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.TextView
import app.prefs.TempPrefs
import app.prefs.UserPrefs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Collections

/**
 * Starts the API stand-in (stubs/api/server.py) once for the test run and points the app at it;
 * its printed lines (one per request, and the SMS texts) are kept in [lines].
 */
object ApiStandIn {
    val lines: MutableList<String> = Collections.synchronizedList(ArrayList())
    val url: String

    init {
        val process = ProcessBuilder("python3", File("stubs/api/server.py").absolutePath, "--port", "0", "--update", "1")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = process.inputStream.bufferedReader()
        url = reader.readLine().substringAfter("listening on ")
        Thread { reader.forEachLine { lines.add(it) } }.apply { isDaemon = true }.start()
        System.setProperty("api.base.url", url)
    }

    /**
     * Points the app at the stand-in and gives it a new device: the app's stores are process-wide
     * singletons that outlive Robolectric's application of an earlier test, so they are wiped.
     */
    fun start() {
        System.setProperty("api.base.url", url)
        lines.clear()
        TempPrefs.getInstance().clear()
        UserPrefs.getInstance().logout()
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    /** Runs the main looper, its clock going on, until [condition] holds, as a device would. */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; stand-in saw: $lines" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun request(path: String) = until { lines.any { it.contains(path) } }.let { lines.last { it.contains(path) } }
}

/** Whether a shown TextView under [view] has exactly [text]. */
fun shows(view: View, text: String): Boolean = when {
    !view.isShown -> false
    view is TextView && view.text.toString() == text -> true
    view is ViewGroup -> (0 until view.childCount).any { shows(view.getChildAt(it), text) }
    else -> false
}

/** A tapped link to [url], as a WebView hands it to its client. */
fun link(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** A signed-in user's MainActivity once its five pages are made. */
fun signedInHome(): MainActivity {
    ApiStandIn.start()
    TempPrefs.getInstance().setVersion(1)
    UserPrefs.getInstance().saveLogin("token-1", "uid-1")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    ApiStandIn.until { activity.supportFragmentManager.fragments.size == 5 }
    return activity
}
