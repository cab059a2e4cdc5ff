package ai.alleno.covoid

import ai.alleno.covoid.receivers.SMSReceiver
import ai.alleno.covoid.ui.activities.AccessAccountActivity
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import app.prefs.UserPrefs
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var activity: AccessAccountActivity

    @Before
    fun open() {
        ApiStandIn.start()
        activity = Robolectric.buildActivity(AccessAccountActivity::class.java).setup().get()
    }

    private fun sendCode() {
        activity.findViewById<EditText>(R.id.id_edit_name).setText("Asha")
        activity.findViewById<EditText>(R.id.id_edit_number).setText("9876543210")
        activity.findViewById<View>(R.id.id_button_login).performClick()
        ApiStandIn.until { activity.findViewById<View>(R.id.id_parent_otp).visibility == View.VISIBLE }
    }

    @Test
    fun codeFromTheSmsSignsIn() {
        sendCode()
        // Takes the last logged line that holds an SMS prefix "<#> "; the SMS text is what follows
        // the first ": ".
        val sms = ApiStandIn.lines.last { it.contains("<#> ") }.substringAfter(": ")
        // Status(0) is the success status code, so the receiver reads the message as retrieved.
        SMSReceiver().onReceive(activity, Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(0))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms))
        // Characters 4 to 7 are the four after the four-character "<#> " prefix; for "<#> 1234
        // ..." the field should read "1234".
        assertEquals(sms.substring(4, 8), activity.findViewById<EditText>(R.id.id_edit_otp).text.toString())

        // After the code is filled in, the activity verifies it and finishes on its own, with no
        // tap on the verify button.
        ApiStandIn.until { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(UserPrefs.getInstance().isLoggedIn)
        assertEquals("Asha", UserPrefs.getInstance().name)
    }

    @Test
    fun emptyFieldSendsNothingAndWrongCodeShowsTheServerMessage() {
        activity.findViewById<View>(R.id.id_button_login).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.id_text_error_name).visibility)
        assertTrue(ApiStandIn.lines.none { it.contains("/api/user/login") })

        sendCode()
        activity.findViewById<EditText>(R.id.id_edit_otp).setText("0000")
        activity.findViewById<View>(R.id.id_button_verify).performClick()
        ApiStandIn.until { shows(activity.window.decorView, "Invalid verification code") }
        assertFalse(activity.isFinishing)
    }
}
