package ai.alleno.covoid

import ai.alleno.covoid.ui.activities.MainActivity
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** Starts the app as a person would and prints the screen shown: mvn -B test -Dtest=LaunchApp */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {

    private fun idle(millis: Long) {
        // Each step moves the looper clock 100 ms and sleeps 20 ms of real time, so idle(5000)
        // takes 50 steps and about one real second.
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun texts(view: View, out: MutableList<String>) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown) return
        if (view is TextView) {
            if (view.text.isNotEmpty()) out.add(view.text.toString())
            if (view is EditText && !view.hint.isNullOrEmpty()) out.add("(hint) ${view.hint}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun launch() {
        ApiStandIn.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(5000)

        var shown: Activity = main
        // A start for a result is checked first; the plain started activity is used only when
        // there is none.
        val next = shadowOf(main).nextStartedActivityForResult?.intent ?: shadowOf(main).nextStartedActivity
        if (next != null) {
            // asSubclass throws unless the named class is an Activity.
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            shown = Robolectric.buildActivity(cls, next).setup().get()
            idle(2000)
        }

        println("== ${shown.javaClass.name}")
        val decor = shown.window.decorView
        mutableListOf<String>().also { texts(decor, it) }.forEach { println(it) }
        println("== API stand-in requests")
        ApiStandIn.lines.toList().forEach { println(it) }

        // A window that was never laid out has zero size, and createBitmap rejects a zero width or
        // height, so the view is laid out at 1080 by 1920 first.
        if (decor.width == 0 || decor.height == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, 1080, 1920)
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screen.png").absoluteFile
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: $file")
    }
}
