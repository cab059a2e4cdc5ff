/*
 * Signs a user in through two server calls that share one SessionModel. login checks the name and
 * number fields, saves both to UserPrefs and asks AssessmentRequester for a session. On success it
 * keeps that session, shows the code section and starts listening for the SMS. verify puts the
 * code on the same session and closes the screen once the server accepts it, and resend asks for a
 * new code on that session. Every request shows progress first and hides it whether it succeeds or
 * fails.
 */
package ai.alleno.covoid.ui.activities

import ai.alleno.covoid.R
import ai.alleno.covoid.receivers.SMSReceiver
import ai.alleno.covoid.utils.LoadingIndicator
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.model.SessionModel
import app.prefs.UserPrefs
import app.ui.feedback.SnackbarHelper
import app.user.api.AssessmentRequester
import shared.common.core.listener.result.ResultListener
import shared.common.core.ui.BaseActivity

/**
 * Sign-in: name and mobile number, then the code sent by SMS. The code is read from the SMS when
 * it arrives, or typed. RESULT_OK once the code is verified; Back leaves with RESULT_CANCELED.
 */
class AccessAccountActivity : BaseActivity() {

    private lateinit var loader: LoadingIndicator
    /**
     * Set only by a successful login; until then verify and resend return at once, so a code typed
     * or a resend tapped too early does nothing.
     */
    private var session: SessionModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access_account)
        loader = LoadingIndicator(this)
        setupListeners()
    }

    override fun setupListeners() {
        super.setupListeners()
        findViewById<View>(R.id.id_button_login).setOnClickListener { login() }
        findViewById<View>(R.id.id_button_verify).setOnClickListener {
            val otp = findViewById<EditText>(R.id.id_edit_otp)
            // As in login, a true result from validateText stops the step, so verification runs
            // only for a code that passes the minimum length of 4 given here.
            if (!loader.validateText(otp, 4, findViewById(R.id.id_text_error_otp))) {
                verify(otp.text.toString())
            }
        }
        findViewById<View>(R.id.id_text_resend).setOnClickListener { resend() }
    }

    private fun login() {
        val name = findViewById<EditText>(R.id.id_edit_name)
        val number = findViewById<EditText>(R.id.id_edit_number)
        // With ||, a name that fails returns before the number is checked at all; both minimum
        // lengths come from integer resources.
        if (loader.validateText(name, resources.getInteger(R.integer.validation_min_name), findViewById(R.id.id_text_error_name)) ||
            loader.validateText(number, resources.getInteger(R.integer.validation_min_number), findViewById(R.id.id_text_error_number))
        ) {
            return
        }
        // Both values are saved before the request is sent, so they stay stored even when the
        // login fails.
        UserPrefs.getInstance().setName(name.text.toString())
        UserPrefs.getInstance().setNumber(number.text.toString())
        loader.showDefaultProgress()
        AssessmentRequester.getInstance().login(number.text.toString(), name.text.toString(), object : ResultListener() {
            override fun onSuccess(data: Any?) {
                loader.hideProgress()
                // The cast expects the SessionModel that verify and resend reuse later.
                session = data as SessionModel
                findViewById<View>(R.id.id_parent_otp).visibility = View.VISIBLE
                // A code read from the SMS fills the field and goes straight to verify, without
                // the length check that the button applies.
                SMSReceiver.startSmsRetriever(this@AccessAccountActivity) { code ->
                    findViewById<EditText>(R.id.id_edit_otp).setText(code)
                    verify(code)
                }
            }

            override fun onFailure(data: Any?, message: String?) = showError(message)
        })
    }

    private fun verify(code: String) {
        val sessionModel = session ?: return
        sessionModel.setOtp(code)
        loader.showDefaultProgress()
        AssessmentRequester.getInstance().verifyOtp(sessionModel, object : ResultListener() {
            override fun onSuccess(data: Any?) {
                loader.hideProgress()
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onFailure(data: Any?, message: String?) = showError(message)
        })
    }

    private fun resend() {
        val sessionModel = session ?: return
        loader.showDefaultProgress()
        AssessmentRequester.getInstance().resendOtp(sessionModel, object : ResultListener() {
            override fun onSuccess(data: Any?) {
                loader.hideProgress()
                SnackbarHelper.getInstance().showMessage(this@AccessAccountActivity, getString(R.string.string_message_otp_sent))
            }

            override fun onFailure(data: Any?, message: String?) = showError(message)
        })
    }

    /**
     * All three requests end here on failure; the session is left as it was, so the user can try
     * verify or resend again.
     */
    private fun showError(message: String?) {
        loader.hideProgress()
        SnackbarHelper.getInstance().showMessage(this, message)
    }
}
