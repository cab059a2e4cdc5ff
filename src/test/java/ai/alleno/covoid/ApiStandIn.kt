package ai.alleno.covoid

import android.os.Looper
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

    fun start() = url

    /** Runs the main looper, its clock going on, until [condition] holds, as a device would. */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun request(path: String) = until { lines.any { it.contains(path) } }.let { lines.last { it.contains(path) } }
}
