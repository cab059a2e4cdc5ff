/*
 * Shows a contact form of name, email and message, checks the fields and sends them to the server
 * as a ContactModel. onCreate must create the model and the validator before listeners are set,
 * since the submit click reads both. The field texts are copied into the model only after all
 * three checks pass. Submitting then shows progress, hides the button and sends the model. The
 * reply either closes the screen or restores the button and shows the error. Views are looked up
 * through a lazily built id cache.
 */
package ai.alleno.covoid.ui.activities;

import ai.alleno.covoid.R;
import ai.alleno.covoid.utils.LoadingIndicator;
import ai.alleno.covoid.utils.MyApplication;
import app.model.ContactModel;
import app.user.api.AssessmentRequester;
import app.prefs.UserPrefs;
import shared.common.core.ui.BaseActivity;
import shared.common.core.listener.result.ResultListener;
import lib.base.kit.util.ui.ToolbarHelper;
import app.ui.feedback.SnackbarHelper;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class ReachUsActivity extends BaseActivity {

    /**
     * Holds the form values; filled by validateInputs and sent by submitFeedback, and non-null
     * only after onCreate.
     */
    private ContactModel presenter;
    /**
     * Checks the fields and shows or hides the progress indicator; also created in onCreate.
     */
    private LoadingIndicator formValidator;
    /**
     * Maps view ids to the views findCachedView has found; created on first use.
     */
    private HashMap viewCache;

    /**
     * Lets the anonymous result listener reach the private validator of the screen it belongs to.
     */
    public static final LoadingIndicator formValidatorOf(ReachUsActivity activity) {
        return activity.formValidator;
    }

    /**
     * Submits the feedback entered on the given screen
     *
     * @param v screen holding the feedback form
     */
    public static final void onSubmitClick(ReachUsActivity v) {
        // Static entry point used by the click lambda set in setupListeners.
        v.submitFeedback();
    }

    /**
     * Does nothing when validation fails, so the inputs stay as typed and the error views explain
     * why.
     */
    private final void submitFeedback() {//Method for submitting feedback to server
        if (validateInputs()) {
            LoadingIndicator loadingIndicator = this.formValidator;
            if (loadingIndicator == null) {
                Intrinsics.throwNpe();
            }
            loadingIndicator.showDefaultProgress();
            // The button stays hidden while the request runs, so the same feedback cannot be
            // submitted twice; only the failure path makes it visible again.
            Button button = (Button) findCachedView(R.id.id_button_submit);
            Intrinsics.checkExpressionValueIsNotNull(button, "id_button_submit");
            button.setVisibility(View.GONE);
            AssessmentRequester assessmentRequester = new AssessmentRequester();
            ContactModel contactModel = this.presenter;
            if (contactModel == null) {
                Intrinsics.throwNpe();
            }
            assessmentRequester.sendFeedback(contactModel, new ResultListener() {

                @Override
                public void onSuccess(Object object) {
                    Intrinsics.checkParameterIsNotNull(object, "object");
                    super.onSuccess(object);
                    LoadingIndicator validator = ReachUsActivity.formValidatorOf(ReachUsActivity.this);
                    if (validator == null) {
                        Intrinsics.throwNpe();
                    }
                    validator.hideProgress();
                    Activity activity = ReachUsActivity.this;
                    Toast.makeText(activity, activity.getString(R.string.string_toast_success_feedback), Toast.LENGTH_SHORT).show();
                    // Leaves the screen once the server has accepted the feedback.
                    ReachUsActivity.this.onBackPressed();
                }

                @Override
                public void onFailure(Object object, String message) {
                    Intrinsics.checkParameterIsNotNull(object, "object");
                    Intrinsics.checkParameterIsNotNull(message, "errorMessage");
                    super.onFailure(object, message);
                    LoadingIndicator validator = ReachUsActivity.formValidatorOf(ReachUsActivity.this);
                    if (validator == null) {
                        Intrinsics.throwNpe();
                    }
                    validator.hideProgress();
                    Button button = (Button) ReachUsActivity.this.findCachedView(R.id.id_button_submit);
                    Intrinsics.checkExpressionValueIsNotNull(button, "id_button_submit");
                    button.setVisibility(View.VISIBLE);
                    // The server's message is shown unchanged in a snackbar, and the form keeps
                    // its contents for another try.
                    SnackbarHelper.getInstance().showMessage(ReachUsActivity.this, message);
                }
            });
            return;
        }
    }

    /**
     * Method to validate user input
     *
     * @return true if all fields are valid, else returns false
     */
    private final boolean validateInputs() {
        LoadingIndicator loadingIndicator = this.formValidator;
        if (loadingIndicator == null) {
            Intrinsics.throwNpe();
        }
        // A true result from the validator marks a failing field, so each check returns false on
        // true. Checks run in the order name, email, message and stop at the first failure, so
        // later fields are not checked.
        if (loadingIndicator.validateText(
                (EditText) findCachedView(R.id.id_edit_name),
                getResources().getInteger(R.integer.validation_min_name),
                (TextView) findViewById(R.id.id_text_error_name))) {
            return false;
        }
        LoadingIndicator loadingIndicator2 = this.formValidator;
        if (loadingIndicator2 == null) {
            Intrinsics.throwNpe();
        }
        EditText editText = (EditText) findCachedView(R.id.id_edit_email);
        if (editText == null) {
            Intrinsics.throwNpe();
        }
        if (loadingIndicator2.validateEmail(editText, getResources().getInteger(R.integer.validation_min_email), (TextView) findViewById(R.id.id_text_error_email))) {
            return false;
        }
        LoadingIndicator loadingIndicator3 = this.formValidator;
        if (loadingIndicator3 == null) {
            Intrinsics.throwNpe();
        }
        if (loadingIndicator3.validateText((EditText) findCachedView(R.id.id_edit_message), getResources().getInteger(R.integer.validation_min_message), (TextView) findViewById(R.id.id_text_error_message))) {
            return false;
        }
        ContactModel contactModel = this.presenter;
        if (contactModel == null) {
            Intrinsics.throwNpe();
        }
        // The model is written only here, after all three checks have passed, so a failed submit
        // leaves it holding its earlier values.
        EditText editText2 = (EditText) findCachedView(R.id.id_edit_name);
        if (editText2 == null) {
            Intrinsics.throwNpe();
        }
        contactModel.setName(editText2.getText().toString());
        ContactModel contactModel2 = this.presenter;
        if (contactModel2 == null) {
            Intrinsics.throwNpe();
        }
        EditText editText3 = (EditText) findCachedView(R.id.id_edit_message);
        if (editText3 == null) {
            Intrinsics.throwNpe();
        }
        contactModel2.setMessage(editText3.getText().toString());
        ContactModel contactModel3 = this.presenter;
        if (contactModel3 == null) {
            Intrinsics.throwNpe();
        }
        EditText editText4 = (EditText) findCachedView(R.id.id_edit_email);
        if (editText4 == null) {
            Intrinsics.throwNpe();
        }
        contactModel3.setEmail(editText4.getText().toString());
        return true;
    }

    /**
     * Looks a view up once by id and keeps it. A null result is stored too, but get then returns
     * null again, so findViewById is retried on the next call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void setupListeners() {
        super.setupListeners();
        ((Button) findCachedView(R.id.id_button_submit)).setOnClickListener(view -> onSubmitClick(this));
    }

    @Override
    public void populateUserData() {
        super.populateUserData();
        // The name is prefilled from saved user preferences only while the application-wide
        // enabled flag, set from the login state at startup, is true.
        if (MyApplication.Companion.isEnabled()) {
            ((EditText) findCachedView(R.id.id_edit_name)).setText(UserPrefs.Companion.getInstance().getName());
        }
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_app_bar);
        setSupportActionBar(toolbar);
        // Sets the toolbar title to the contact screen's string resource.
        ToolbarHelper.INSTANCE.setup(getSupportActionBar(), R.string.string_activity_name_contact_us);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before any view lookup, because findCachedView keeps whatever
        // findViewById returns.
        setContentView(R.layout.activity_reach_us);
        this.presenter = new ContactModel();
        this.formValidator = new LoadingIndicator(this, null);
        setupToolbar();
        populateUserData();
        setupListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any selected item, not only the toolbar's up button, triggers onBackPressed before the
        // default handling runs.
        Intrinsics.checkParameterIsNotNull(menuItem, "item");
        onBackPressed();
        return super.onOptionsItemSelected(menuItem);
    }
}
