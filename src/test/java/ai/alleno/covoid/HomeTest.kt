package ai.alleno.covoid

import ai.alleno.covoid.ui.activities.MainActivity
import ai.alleno.covoid.utils.CustomTabLayout
import android.view.View
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import app.map.view.WebViewFragment
import app.prefs.TempPrefs
import app.prefs.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private fun home(): MainActivity {
        ApiStandIn.start()
        TempPrefs.getInstance().setVersion(1)
        UserPrefs.getInstance().saveLogin("token-1", "uid-1")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun homeShowsFivePagesAndTheSecondExploreEndsTheProgress() {
        val activity = home()
        val pager = activity.findViewById<ViewPager>(R.id.id_view_pager)
        assertEquals(5, activity.findViewById<CustomTabLayout>(R.id.id_tab_layout).tabCount)
        ApiStandIn.until { activity.supportFragmentManager.fragments.size == 5 }
        for (fragment in activity.supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().take(2)) {
            val webView = fragment.webView
            shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/corona_chat.html")
        }
        ApiStandIn.until { activity.findViewById<View>(R.id.id_parent).visibility == View.GONE }
        assertEquals(0, pager.currentItem)
    }
}
