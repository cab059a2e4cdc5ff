/*
 * Requests the fine-location runtime permission when it is needed and reports whether the
 * permission is already held. checkLocationPermission passes request code 124 to ensurePermission.
 * That call either returns true at once, or starts a request (sometimes after a rationale dialog)
 * and returns false, leaving the outcome to the activity's permission-result callback.
 */
package app.permission

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ai.alleno.covoid.R
import app.ui.confirm.SdkVersion

object PermissionHelper  {

    fun checkLocationPermission(context: Context, requestCode: Int): Boolean {
        // Only code 124 is checked; any other code returns true without looking at the permission.
        if (requestCode == 124) {
            return ensurePermission(context, "Network permission is necessary for Providing Better User Experience.", Manifest.permission.ACCESS_FINE_LOCATION, 124)
        }
        return true
    }
    @TargetApi(16)
    private fun ensurePermission(context: Context, message: String, permission: String, requestCode: Int): Boolean {
        if (SdkVersion.isMarshmallowOrLater() && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            // The context must be an Activity, or this cast throws; if the rationale dialog is
            // cancelled, no request is sent, yet false is still returned.
            if (ActivityCompat.shouldShowRequestPermissionRationale((context as Activity), permission)) {
                val alertDialogBuilder = AlertDialog.Builder(context, R.style.AlertDialogStyle)
                alertDialogBuilder.setCancelable(true)
                alertDialogBuilder.setTitle("Permission Requirement")
                alertDialogBuilder.setMessage(message)
                alertDialogBuilder.setPositiveButton(android.R.string.yes) { dialog, which -> ActivityCompat.requestPermissions(context, arrayOf(permission), requestCode) }
                alertDialogBuilder.create().show()
            } else {
                ActivityCompat.requestPermissions(context, arrayOf(permission), requestCode)
            }
            return false
        } else {
            return true
        }

    }

}
