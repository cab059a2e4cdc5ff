/*
 * Works on the chat page of a signed-in home. One test checks that an assessment link makes the
 * app save the risk with the stored location, for an id in the middle or at the end of the query.
 * The other checks that page events arriving after the fragment's view is gone leave it without a
 * view.
 */
package ai.alleno.covoid

import app.map.view.WebViewFragment
import app.prefs.UserPrefs
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatbotTest {

    @Test
    fun assessmentLinkSavesTheRiskWithTheLastLocation() {
        val activity = signedInHome()
        // Set after the home is built but before the link, so the save must read the location when
        // the link is tapped.
        UserPrefs.getInstance().setLocation(12.97, 77.59)
        val chat = activity.supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().first()
        val client = shadowOf(chat.webView).webViewClient
        // Here the id is followed by an & with nothing after it.
        client.shouldOverrideUrlLoading(chat.webView, link("https://app.example/assessment?assessId=ab12cd&"))

        val saved = ApiStandIn.request("POST /api/user/savecovidrisk")
        assertTrue(saved, saved.contains("\"assessmentId\":\"ab12cd\"") && saved.contains("12.97") && saved.contains("77.59"))

        // A link whose id is its last parameter.
        client.shouldOverrideUrlLoading(chat.webView, link("https://app.example/assessment?assessId=ef34gh"))
        // request waits until the server logs a line with this text, so the test passes once the
        // second save arrives.
        ApiStandIn.request("\"assessmentId\":\"ef34gh\"")
    }

    @Test
    fun pageEventsAfterTheViewIsGoneAreLeftAlone() {
        val activity = signedInHome()
        val chat = activity.supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().first()
        val webView = chat.webView
        // Detaching destroys the fragment's view while the test still holds the WebView, so the
        // events below reach a client whose fragment has no view.
        activity.supportFragmentManager.beginTransaction().detach(chat).commitNow()
        shadowOf(webView).webViewClient.onPageStarted(webView, "file:///android_asset/corona_chat.html", null)
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/corona_chat.html")
        assertNull(chat.view)
    }
}
