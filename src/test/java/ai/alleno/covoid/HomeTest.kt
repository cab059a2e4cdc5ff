/*
 * Checks the home screen of MainActivity for a user who is already signed in, built by
 * signedInHome. loaded reports a finished page load to the first two WebViewFragments through
 * their WebViewClient, waits for the progress bar to go, and checks that the tab strip and pager
 * show while the icon frame does not. The tests then check the five tabs and the share action in
 * the overflow menu, that the update dialog shows at most once for a given UserPrefs
 * lastShownDate, and that back first returns to page 0 and then asks before the app exits.
 */
package ai.alleno.covoid

import ai.alleno.covoid.ui.activities.MainActivity
import ai.alleno.covoid.utils.CustomTabLayout
import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.map.view.WebViewFragment
import app.prefs.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import shared.common.core.helper.general.HelperTime

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * Pages 0 and 1 finish loading, as their WebViews would report; the second explore takes the
     * splash overlay away, and the pages with their tab strip are what the screen shows.
     */
    private fun loaded(): MainActivity {
        val activity = signedInHome()
        val progress = activity.findViewById<View>(R.id.id_linear_progress)
        // isShown is false once any ancestor is hidden; this walk up the parents confirms that the
        // progress bar sits inside id_parent, so the wait below also ends when that container is
        // hidden.
        assertTrue(generateSequence(progress) { it.parent as? View }.contains(activity.findViewById(R.id.id_parent)))
        // take(2) keeps the first two WebViewFragments in fragment-manager order.
        for (fragment in activity.supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().take(2)) {
            shadowOf(fragment.webView).webViewClient.onPageFinished(fragment.webView, "file:///android_asset/corona_chat.html")
        }
        ApiStandIn.until { !progress.isShown }
        assertFalse(activity.findViewById<View>(R.id.id_frame_icon).isShown)
        assertTrue(activity.findViewById<View>(R.id.id_tab_layout).isShown && activity.findViewById<View>(R.id.id_view_pager).isShown)
        return activity
    }

    @Test
    fun homeShowsFivePagesEndsTheProgressAndSharesFromTheMenu() {
        val activity = loaded()
        assertEquals(5, activity.findViewById<CustomTabLayout>(R.id.id_tab_layout).tabCount)
        assertEquals(0, activity.findViewById<ViewPager>(R.id.id_view_pager).currentItem)

        activity.findViewById<View>(R.id.id_image_overflow).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<View>(R.id.id_linear_action_share).performClick()
        // The share is started through a chooser that wraps the ACTION_SEND intent in
        // EXTRA_INTENT; nextStartedActivity also takes that start off the queue.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://download.example/app"))
    }

    @Test
    fun updatePromptShowsAtMostOnceADay() {
        signedInHome()
        ApiStandIn.until { ShadowDialog.getShownDialogs().size == 1 }
        // The date part of the timestamp, its first ten characters, in the same form as
        // lastShownDate.
        val today = HelperTime.get().timeStamp.substring(0, 10)
        assertEquals(today, UserPrefs.getInstance().lastShownDate)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The second activity asks for the config again; the extra second on the clock gives a
        // late reply time to open a dialog before the count of one is checked.
        ApiStandIn.until { ApiStandIn.lines.count { it.contains("/api/user/config") } == 2 }
        val replied = System.currentTimeMillis() + 1000
        ApiStandIn.until { System.currentTimeMillis() > replied }
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        // An earlier stored date makes the next start show the prompt again and store today's date
        // back.
        UserPrefs.getInstance().setLastShownDate("2020-01-01")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ApiStandIn.until { ShadowDialog.getShownDialogs().size == 2 }
        assertEquals(today, UserPrefs.getInstance().lastShownDate)
    }

    @Test
    fun backLeadsToPageZeroWhichAsksBeforeExit() {
        val activity = loaded()
        val pager = activity.findViewById<ViewPager>(R.id.id_view_pager)
        // From page 2, the first back goes to page 0 and must not finish the activity.
        pager.currentItem = 2
        activity.onBackPressed()
        assertEquals(0, pager.currentItem)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(shows(dialog.window!!.decorView, activity.getString(R.string.string_are_you_sure_wanna_exit)))
        // The positive button confirms the exit, and the activity then finishes.
        dialog.findViewById<View>(R.id.id_button_pos).performClick()
        ApiStandIn.until { activity.isFinishing }
    }
}
