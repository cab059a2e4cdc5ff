/*
 * Drives loading and validation feedback for one screen, looking up every view in the root view
 * given to the constructor or, when isNotNull finds none, in the activity. showProgress and
 * showLoader make the progress image visible, load the animated drawable and start it through
 * startLoaderAnimation. hideProgress and setViewsEnabled hide the image again, and setViewsEnabled
 * re-enables the views that showLoader disabled. The validators send each failure through
 * showError or markInvalid, which show the message in a label or, when there is no label, in a
 * snackbar; markValid clears that state.
 */
package ai.alleno.covoid.utils

import ai.alleno.covoid.R
import android.app.Activity
import android.content.res.Resources
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Build
import android.text.InputFilter
import android.text.TextUtils
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.ui.feedback.SnackbarHelper
import shared.common.core.helper.check.HelperCheck.isNotNull
import shared.common.core.helper.check.HelperCheck.isNull

class LoadingIndicator(private val activity: Activity, private val view: View? = null) {
    /**
     * Only showProgress sets this. Until then it stays null, and hideProgress hides only the
     * wrapper layout.
     */
    private var progressBar: AppCompatImageView? = null

    fun showDefaultProgress(){
        showProgress(R.id.id_progress_bar)
    }
    /**
     * Returns the image it found so the caller can keep it. progressBar!! throws if resId is not
     * in the chosen root.
     */
    fun showProgress(resId: Int): AppCompatImageView {
        progressBar = if (isNotNull(view))
            view!!.findViewById(resId)
        else
            activity.findViewById(resId)

        progressBar!!.visibility = View.VISIBLE

        // The drawable must be set before startLoaderAnimation runs, because that method reads
        // imageView.drawable to find something to start.
        progressBar!!.setImageResource(R.drawable.avd_progress_bar)
        startLoaderAnimation(progressBar!!)
        return progressBar as AppCompatImageView
    }

    fun hideProgress() {
        val wrapper: View?
        wrapper = if (isNull(view))
            // The wrapper id_progress_bar_linear and the image remembered from showProgress are
            // each hidden only when present.
            activity.findViewById(R.id.id_progress_bar_linear)
        else
            view!!.findViewById(R.id.id_progress_bar_linear)

        if (isNotNull(wrapper))
            wrapper!!.visibility = View.GONE
        if (isNotNull(progressBar)) {
            progressBar!!.visibility = View.GONE
        }
    }

    /**
     * Undoes markInvalid: it applies the success colour, clears the selected state and hides the
     * label; a null editText is skipped.
     */
    fun markValid(editText: EditText?, errorLabel: TextView?) {
        editText?.setTextColor(ContextCompat.getColor(activity, R.color.colorTextSuccess))
        editText?.isSelected = false
        if (isNotNull(errorLabel))
            errorLabel!!.visibility = View.GONE
    }

    /**
     * Focus and the selected state mark the failing field. The message goes to errorLabel when one
     * is given, otherwise to a snackbar on the activity.
     */
    fun markInvalid(editText: EditText?, errorMessage: String, errorLabel: TextView?) {
        editText?.requestFocus()
        editText?.isSelected = true
        if (isNotNull(errorLabel)) {
            errorLabel!!.visibility = View.VISIBLE
            errorLabel.text = errorMessage
        } else {
            SnackbarHelper.getInstance().showMessage(activity, errorMessage)
        }
    }

    fun showError(editText: EditText?, errorMessage: Int, errorLabel: TextView?) {
        val message = activity.getString(errorMessage)
        markInvalid(editText, message, errorLabel)
    }

    /**
     * Returns true when the text fails a check and false when it passes; every failure also shows
     * its message.
     */
    fun validateText(editText: EditText?, maxCharLimit: Int, errorLabel: TextView?): Boolean {
        val text = editText?.text.toString()
        if (TextUtils.isEmpty(text)) {
            showError(editText, R.string.string_message_cant_empty, errorLabel)
            return true
        } else if (isNotNull(text)) {
            // A positive maxCharLimit works as a lower bound: with 5, "abc" (length 3) fails with
            // the minimum message and "abcde" passes. A value of 0 or less skips this check.
            if (maxCharLimit > 0 && text.length < maxCharLimit) {
                val message = "Please enter minimum $maxCharLimit Characters."
                markInvalid(editText, message, errorLabel)
                return true
            }
        }
        markValid(editText, errorLabel)
        return false
    }

    /**
     * Checks run in order: empty, the Patterns.EMAIL_ADDRESS pattern, a length within the
     * validation_min_email and validation_max_email integer resources, then the same maxCharLimit
     * lower bound as validateText. The first check that fails shows its message and returns true.
     */
    fun validateEmail(editText: EditText, maxCharLimit: Int, errorLabel: TextView?): Boolean {
        val text = editText.text.toString()
        if (TextUtils.isEmpty(text)) {
            showError(editText, R.string.string_message_cant_empty, errorLabel)
            return true
        } else if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            showError(editText, R.string.string_message_email_incorrect, errorLabel)
            return true
        } else if (text.length < activity.resources.getInteger(R.integer.validation_min_email) || text.length > activity.resources.getInteger(R.integer.validation_max_email)) {
            showError(editText, R.string.string_message_email_length, errorLabel)
            return true
        } else if (isNotNull(text)) {
            if (maxCharLimit > 0 && text.length < maxCharLimit) {
                val message = "Please enter minimum $maxCharLimit Characters."
                markInvalid(editText, message, errorLabel)
                return true
            }
        }
        markValid(editText, errorLabel)
        return false
    }


    /**
     * Pass ImageView(Parameter#2) to start animation from a custom loader and
     * pass View(Parameter#1) that will be disabled
     */
    fun showLoader(view: View?, loader: AppCompatImageView?, hideLoaders: Boolean) {
        // This is the main loading indicator
        val loadingIndicator: AppCompatImageView?

        loadingIndicator = if (isNotNull(loader))
            loader
        else {
            if (isNull(this.view))
                activity.findViewById(R.id.id_progress_bar)
            else
                this.view!!.findViewById(R.id.id_progress_bar)


        }
        // loadingIndicator!! throws when no loader was passed and id_progress_bar is not in the
        // root.
        loadingIndicator!!.visibility = View.VISIBLE

        loadingIndicator.setImageResource(R.drawable.avd_progress_bar)
        startLoaderAnimation(loadingIndicator)

        // Here view is the parameter, which shadows the field; this.view above is the root. The
        // passed view is disabled, and it is also hidden when hideLoaders is true.
        if (view != null) {
            if (hideLoaders) {
                view.visibility = View.GONE
            }
            view.isEnabled = false
        }
    }

    /**
     * Pass ImageView(Parameter#2) to start animation from a custom loader and
     * pass View(Parameter#1) that will be disabled
     * @see showLoader
     * pass Views(Parameter#4) that will be hidden
     */
    fun showLoaderAndHideViews(view: View?, loader: AppCompatImageView?, hideLoaders: Boolean, vararg views: View) {
        showLoader(view, loader, hideLoaders)
        if (isNotNull(views)) {
            // The extra views are hidden after the loader starts. setViewsEnabled with hideViews
            // false makes them visible again.
            for (view in views) {
                view.visibility = View.GONE
            }
        }
    }

    fun setMaxLength(editText: EditText?, maxCharCount: Int) {
        // Replaces any filters already on the field with a single length cap.
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(maxCharCount)
        editText?.filters = filterArray
    }

    fun hideKeyboard() {
        try {
            val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // With no focused view, currentFocus!! throws and the catch turns the call into a
            // no-op.
            imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
        } catch (ignored: Exception) {
        }

    }

    /**
     * Starts animated vector drawable from imageView.getDrawable()
     */
    fun startLoaderAnimation(imageView: AppCompatImageView) {
        val drawable = imageView.drawable
        // The platform AnimatedVectorDrawable exists from Lollipop on, and the compat class covers
        // drawables built by the support library. Any other drawable is left unstarted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable is AnimatedVectorDrawable) {
            drawable.start()
        } else if (drawable is AnimatedVectorDrawableCompat) {
            drawable.start()
        }
    }

    /**
     * Hides the loader and sets given views to enabled
     * Pass imageView memory for loaders(Parameter#2) to set that loader's visibility GONE
     * Pass (Parameter#3) to make all of those passed views(multiple) to have VISIBILITY GONE
     * @see showLoaderAndHideViews for more info
     */
    fun setViewsEnabled(views: Array<View>, imageView: AppCompatImageView? = null, hideViews: Boolean? = false) {
        val loader: AppCompatImageView
        loader = if (isNotNull(imageView))
            imageView!!
        else {
            if (isNull(view))
                activity.findViewById(R.id.id_progress_bar)
            else
                view!!.findViewById(R.id.id_progress_bar)
        }
        loader.visibility = View.GONE
        for (viewItem in views) {
            // With hideViews true the views stay hidden but are still enabled.
            viewItem.visibility = if (hideViews!!) View.GONE else View.VISIBLE
            viewItem.isEnabled = true
        }
    }


    companion object DimensionHelper {

        //this method converts dp unit to equivalent device specific value in pixels.
        //@param dp A value in dp (Device independent pixels).
        //@return int A int value to represent Pixels equivalent to dp according to device.
        fun dpToPx(dp: Int): Int {
            // Resources.getSystem() supplies the system display metrics, so no context is needed.
            // For example, 16 dp at density 2.0 gives 32 px, and toInt drops any fraction.
            val resources = Resources.getSystem()

            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(), resources.displayMetrics
            ).toInt()
        }
    }
}
