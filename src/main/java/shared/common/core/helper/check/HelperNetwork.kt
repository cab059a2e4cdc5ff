/*
 * Reports whether the active network is connected, using the deprecated NetworkInfo query; having
 * no active network counts as not connected.
 */
package shared.common.core.helper.check

import android.content.Context
import android.net.ConnectivityManager

object HelperNetwork {

    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
