package ai.alleno.covoid

import android.net.Uri
import android.webkit.WebResourceRequest
import app.map.view.WebViewFragment
import app.prefs.UserPrefs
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
        UserPrefs.getInstance().setLocation(12.97, 77.59)
        val chat = activity.supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().first()
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://app.example/assessment?assessId=ab12cd&")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(chat.webView).webViewClient.shouldOverrideUrlLoading(chat.webView, link)

        val saved = ApiStandIn.request("POST /api/user/savecovidrisk")
        assertTrue(saved, saved.contains("\"assessmentId\":\"ab12cd\"") && saved.contains("12.97") && saved.contains("77.59"))
    }
}
