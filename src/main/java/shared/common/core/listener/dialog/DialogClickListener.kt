/*
 * Callback that receives a ConfirmDialog; as a fun interface it can be a lambda.
 */
package shared.common.core.listener.dialog

import app.ui.confirm.ConfirmDialog

fun interface DialogClickListener {
    fun onClick(dialog: ConfirmDialog)
}
