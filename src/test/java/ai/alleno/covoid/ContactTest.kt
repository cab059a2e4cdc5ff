package ai.alleno.covoid

import ai.alleno.covoid.ui.activities.ReachUsActivity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactTest {
    private lateinit var activity: ReachUsActivity

    @Before
    fun open() {
        ApiStandIn.start()
        activity = Robolectric.buildActivity(ReachUsActivity::class.java).setup().get()
    }

    private fun submit(name: String, email: String, message: String) {
        activity.findViewById<EditText>(R.id.id_edit_name).setText(name)
        activity.findViewById<EditText>(R.id.id_edit_email).setText(email)
        activity.findViewById<EditText>(R.id.id_edit_message).setText(message)
        activity.findViewById<View>(R.id.id_button_submit).performClick()
    }

    /**
     * Gives null for a hidden label, so a test can check that an error shown by an earlier submit
     * has gone again.
     */
    private fun error(id: Int) = activity.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    @Test
    fun validFormIsSentAndTheScreenCloses() {
        submit("Asha Rao", "asha@example.com", "Please list more test centres.")
        // Checked right after the click, before any wait, so the button hides as soon as the form
        // is sent and not when the reply comes.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.id_button_submit).visibility)
        ApiStandIn.until { activity.isFinishing }
        assertTrue(ApiStandIn.lines.any { it.startsWith("POST /api/user/feedback") && it.contains("asha@example.com") })
        assertEquals(activity.getString(R.string.string_toast_success_feedback), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun invalidFieldsShowTheirErrorAndSendNothing() {
        submit("", "asha@example.com", "Please list more test centres.")
        assertEquals(activity.getString(R.string.string_message_cant_empty), error(R.id.id_text_error_name))
        submit("Al", "asha@example.com", "Please list more test centres.")
        assertEquals("Please enter minimum 3 Characters.", error(R.id.id_text_error_name))
        submit("Asha", "asha@", "Please list more test centres.")
        assertEquals(activity.getString(R.string.string_message_email_incorrect), error(R.id.id_text_error_email))
        // 45 letters plus "@example.com" (12 characters) make a 57-character address whose form is
        // valid, so the length message is the one expected.
        submit("Asha", "a".repeat(45) + "@example.com", "Please list more test centres.")
        assertEquals(activity.getString(R.string.string_message_email_length), error(R.id.id_text_error_email))
        submit("Asha", "asha@example.com", "Short")
        assertEquals("Please enter minimum 10 Characters.", error(R.id.id_text_error_message))
        // Every submit validates again, so the email error raised by the two submits before is
        // hidden once the email is valid.
        assertEquals(null, error(R.id.id_text_error_email))
        // None of the five submits above may have reached the feedback endpoint.
        assertTrue(ApiStandIn.lines.none { it.contains("/api/user/feedback") })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.id_button_submit).visibility)
    }
}
