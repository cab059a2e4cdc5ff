/*
 * Sets the action bar's title and Up arrow; a null bar is skipped.
 */
package lib.base.kit.util.ui

import androidx.appcompat.app.ActionBar

object ToolbarHelper {

    fun setup(actionBar: ActionBar?, titleRes: Int) {
        actionBar?.setTitle(titleRes)
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
