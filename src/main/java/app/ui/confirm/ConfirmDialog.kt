/*
 * Builds a confirmation dialog from a custom layout, configured through chained setters before
 * show(). The constructor inflates the view, attaches it to an AndroidX AlertDialog and wires both
 * buttons to callbacks that setPositiveButton and setNegativeButton fill in later. Message, button
 * and title visibility are then toggled on that shared content view.
 */
package app.ui.confirm

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ai.alleno.covoid.R
import shared.common.core.listener.dialog.DialogClickListener

class ConfirmDialog
    constructor(private val activity: Activity) {
    private val contentView: View
    private val dialog: AlertDialog
    private val negativeButton: Button
    private var negativeCallback: DialogClickListener? = null
    private val positiveButton: Button
    private var positiveCallback: DialogClickListener? = null

    init {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.contentView = inflater.inflate(R.layout.library_dialog_view, null)
        this.dialog =
            AlertDialog.Builder(activity).create()
        positiveButton = this.contentView.findViewById(R.id.id_button_pos)
        dialog.setView(this.contentView)
        // positiveCallback is dereferenced with !!, so setPositiveButton must run before the
        // button can be clicked; the click does not dismiss the dialog, and the callback receives
        // this ConfirmDialog so it can call dismiss() itself.
        this.positiveButton.setOnClickListener {
            positiveCallback!!.onClick(this)
        }
        negativeButton = this.contentView.findViewById(R.id.id_button_neg)
        // Same rule as the positive button: setNegativeButton must supply the callback first.
        this.negativeButton.setOnClickListener {
            negativeCallback!!.onClick(this)
        }
    }

    // Looks the text view up on each call and forces it visible, whatever its visibility in the
    // layout.
    private fun showMessage(message: String) {
        val text = contentView.findViewById<TextView>(R.id.id_text_message)
        text.visibility = View.VISIBLE
        text.text = message
    }

    private fun showNegativeButton(title: String, listener: DialogClickListener) {
        this.negativeButton.visibility = View.VISIBLE
        this.negativeButton.text = title
        this.negativeCallback = listener
    }

    private fun showPositiveButton(title: String, listener: DialogClickListener) {
        this.positiveButton.visibility = View.VISIBLE
        this.positiveButton.text = title
        this.positiveCallback = listener
    }

    // messageId is a string resource resolved through the activity; like the other setters it
    // returns this, e.g. ConfirmDialog(a).setMessage(id).setPositiveButton(ok, l).show().
    fun setMessage(messageId: Int): ConfirmDialog {
        showMessage(activity.getString(messageId))
        return this
    }

    fun setNegativeButton(messageId: Int, listener: DialogClickListener): ConfirmDialog {
        showNegativeButton(activity.getString(messageId), listener)
        return this
    }

    fun setCancelable(flag: Boolean): ConfirmDialog {
        this.dialog.setCancelable(flag)
        return this
    }

    fun setCanceledOnTouchOutside(flag: Boolean): ConfirmDialog {
        this.dialog.setCanceledOnTouchOutside(flag)
        return this
    }

    // Allows closing by back key and outside touch; such a cancel closes the dialog without
    // calling either button callback.
    fun enableCancel(): ConfirmDialog {
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        return this
    }

    fun hideTitle(): ConfirmDialog {
        contentView.findViewById<View>(R.id.id_text_title).visibility = View.GONE
        return this
    }

    fun dismiss() {
        this.dialog.dismiss()
    }

    fun show() {
        this.dialog.show()
    }

    fun setPositiveButton(messageId: Int, listener: DialogClickListener): ConfirmDialog {
        showPositiveButton(activity.getString(messageId), listener)
        return this
    }
}
