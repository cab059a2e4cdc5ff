/*
 * Runs AssessmentRequester against the local API server and checks both what the server logged and
 * what reached the listener. Each test first calls ApiStandIn.start, which clears the server log
 * and the stored user data.
 */
package ai.alleno.covoid

import app.model.ContactModel
import app.model.SessionModel
import app.user.api.AssessmentRequester
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shared.common.core.listener.result.ResultListener
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ApiTest {

    /**
     * Records success data or a failure message; done lets call wait for either one.
     */
    private class Outcome : ResultListener() {
        var data: Any? = null
        var message: String? = null
        var done = false

        override fun onSuccess(data: Any?) {
            this.data = data
            done = true
        }

        override fun onFailure(data: Any?, message: String?) {
            this.message = message
            done = true
        }
    }

    /**
     * Sends the request, then runs the main looper until a callback fires, and fails after 15
     * seconds.
     */
    private fun call(request: (ResultListener) -> Unit) = Outcome().also { request(it); ApiStandIn.until { it.done } }

    @Test
    fun loginThenResendUpdatesTheSessionToken() {
        ApiStandIn.start()
        val session = call { AssessmentRequester.getInstance().login("9876543210", "Asha", it) }.data as SessionModel
        assertTrue(ApiStandIn.lines.any { it.startsWith("POST /api/user/login") && it.contains("\"mobileNumber\":\"9876543210\"") })
        val token = session.token

        call { AssessmentRequester.getInstance().resendOtp(session, it) }
        assertTrue(ApiStandIn.lines.any { it.startsWith("PUT /api/user/otpresend") && it.contains(session.userUid!!) })
        // The session here is the object login returned, so this checks that resend updates its
        // token in place.
        assertNotEquals(token, session.token)
    }

    @Test
    fun failuresCarryTheServerMessageOrTheDefaultText() {
        ApiStandIn.start()
        val rejected = call { AssessmentRequester.getInstance().sendFeedback(ContactModel("", "asha@example.com", ""), it) }
        // A blank name and message are rejected, and the server's own message is passed through.
        assertEquals("Name, email and message are required", rejected.message)

        // The port comes from a socket that is closed at once, so nothing listens there. The
        // request fails without a response and gets the default text; finally restores the server
        // URL for later tests.
        System.setProperty("api.base.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        try {
            val unreachable = call { AssessmentRequester.getInstance().sendFeedback(ContactModel("Asha", "asha@example.com", "Hello there"), it) }
            assertEquals("Something went wrong. Please try again.", unreachable.message)
        } finally {
            System.setProperty("api.base.url", ApiStandIn.url)
        }
    }
}
