/*
 * Tests SingleTabBrowser as the app opens it. launch is called from a plain activity, and the
 * browser is built from the intent that launch started. WebViewClient events are fed by hand
 * through Robolectric shadows. The page comes from the local API server, and its title and
 * description appear in the header once loaded. The tests cover copying the link, links to other
 * hosts, a renderer the system ends and the share sheet.
 */
package ai.alleno.covoid

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.feedback.StatusListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tk.quavolor.ui.browser.ui.SingleTabBrowser

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * Built from the server URL fixed when ApiStandIn starts, so the page is served locally.
     */
    private val pageUrl = ApiStandIn.url + "/www/page.html"

    @After
    fun forgetListener() {
        // actionListener is static, so it outlives the activity and would reach the next test
        // unless it is cleared.
        SingleTabBrowser.actionListener = null
    }

    /** Opens the browser as the app does, and lets the page start and finish. */
    private fun browser(extras: Intent.() -> Unit = {}): SingleTabBrowser {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        SingleTabBrowser().launch(caller, pageUrl)
        // The intent is taken from the caller's shadow so the browser gets exactly what launch put
        // in it; extras lets a test add to it before the browser is built.
        val intent = shadowOf(caller).nextStartedActivity.apply(extras)
        val browser = Robolectric.buildActivity(SingleTabBrowser::class.java, intent).setup().get()
        val title = browser.findViewById<TextView>(R.id.id_text_title)
        val subtitle = browser.findViewById<TextView>(R.id.id_text_sub_title)
        // Before any page event, the title holds the text of this resource.
        assertEquals(browser.getString(2131820619), title.text.toString())

        val webView = browser.findViewById<WebView>(R.id.id_web_view)
        // Under Robolectric the WebView loads nothing, so the client callbacks are called
        // directly. The header text arrives later, so the looper is run until it shows.
        shadowOf(webView).webViewClient.onPageStarted(webView, pageUrl, null)
        ApiStandIn.until { title.text.toString() == "Test Centres" }
        assertEquals("Where to get tested near you", subtitle.text.toString())
        shadowOf(webView).webViewClient.onPageFinished(webView, pageUrl)
        return browser
    }

    /** Taps the overflow, then the given row of the popup. */
    private fun popupRow(browser: SingleTabBrowser, row: Int) {
        browser.findViewById<View>(R.id.id_image_overflow).performClick()
        // The overflow opens a PopupWindow; the newest one is found through the application's
        // shadow, and the row is clicked inside its content view.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        popup.contentView.findViewById<View>(row).performClick()
    }

    @Test
    fun pageTitleAndDescriptionShowAndCopyPutsTheLinkOnTheClipboard() {
        val heard = ArrayList<Pair<Int, String?>>()
        SingleTabBrowser.actionListener = StatusListener { code, message -> heard.add(code to message) }
        val browser = browser()

        popupRow(browser, R.id.id_linear_copy_link)
        val clipboard = browser.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(pageUrl, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied to Clipboard", ShadowToast.getTextOfLatestToast())
        // Exactly one event is heard: code 1 with the page URL.
        assertEquals(listOf(1 to pageUrl), heard)
    }

    @Test
    fun aLinkToAnotherHostOpensOutsideUnlessTheCallerKeepsLinksInside() {
        val browser = browser()
        val webView = browser.findViewById<WebView>(R.id.id_web_view)
        // true means the browser took the link itself, here by starting an outside activity with
        // its URL.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link("https://elsewhere.example/news")))
        assertEquals("https://elsewhere.example/news", shadowOf(browser).nextStartedActivity.dataString)

        // With intentBoundHost false, a link to another host stays inside: the client returns
        // false so the WebView loads it.
        val inside = browser { putExtra("intentBoundHost", false) }
        val insideView = inside.findViewById<WebView>(R.id.id_web_view)
        assertFalse(shadowOf(insideView).webViewClient.shouldOverrideUrlLoading(insideView, link("https://elsewhere.example/news")))
    }

    @Test
    fun aRendererTheSystemEndsLeavesNoPageAndBackCloses() {
        val browser = browser()
        val webView = browser.findViewById<WebView>(R.id.id_web_view)
        // didCrash false describes a renderer the system ended rather than one that crashed.
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = false
            override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_BOUND
        }
        assertTrue(shadowOf(webView).webViewClient.onRenderProcessGone(webView, gone))
        // Handling the event removes the dead WebView from its parent, and Back then finishes the
        // activity.
        assertNull(webView.parent)
        browser.onBackPressed()
        assertTrue(browser.isFinishing)
    }

    @Test
    fun shareSheetSendsTheLinkToTheChosenApp() {
        // Installs an app with a launcher activity, so that it can appear in the share list.
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val app = ApplicationInfo().apply { packageName = "com.whatsapp"; nonLocalizedLabel = "WhatsApp" }
        pm.installPackage(PackageInfo().apply { packageName = "com.whatsapp"; applicationInfo = app })
        val launcher = ComponentName("com.whatsapp", "com.whatsapp.Main")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // intentSubject and intentDesc become the subject and text of the share intent, as the
        // checks below show.
        val browser = browser { putExtra("intentSubject", "Test centres").putExtra("intentDesc", pageUrl) }

        popupRow(browser, R.id.id_linear_share_link)
        var item: View? = null
        // The rows may not be bound at first, so the looper runs until the newest dialog's list
        // has a row labelled with the installed app.
        ApiStandIn.until {
            val list = ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.id_recycler_view)
            item = (0 until (list?.childCount ?: 0)).map { list!!.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.id_text).text.toString() == "WhatsApp" }
            item != null
        }
        item!!.performClick()

        // The share goes straight to the chosen package as a plain-text SEND.
        val sent = shadowOf(browser).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("text/plain", sent.type)
        assertEquals(pageUrl, sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Test centres", sent.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
