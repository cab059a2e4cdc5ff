/*
 * Each public method builds a store-app URI and a web URI and passes both to open. open starts the
 * web URI only when no activity handles the first one, so a device without the store app still
 * reaches the page.
 */
package shared.common.core.helper.general

import ai.alleno.covoid.R
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens store pages in the store app where there is one, else in the web store.
 */
class HelperPlayStore(private val context: Context) {

    fun rateApp() {
        val id = context.packageName
        open("market://details?id=$id", "https://play.google.com/store/apps/details?id=$id")
    }

    fun openMoreApps() {
        // The publisher name is encoded so that it survives inside the query; a space in it
        // becomes %20.
        val publisher = Uri.encode(context.getString(R.string.string_store_publisher))
        open("market://search?q=pub:$publisher", "https://play.google.com/store/apps/developer?id=$publisher")
    }

    private fun open(storeUri: String, webUri: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUri)))
        }
    }
}
