package shared.common.core.helper.general

import android.app.Activity
import app.prefs.TempPrefs
import app.user.api.AssessmentRequester

/**
 * Runs once after sign-in. A token that arrived before sign-in was stored but not sent, since
 * onNewToken only registers it for a signed-in user, so it is sent here.
 */
class HelperFirstRun(activity: Activity) {

    init {
        if (TempPrefs.getInstance().fcmToken != null) {
            AssessmentRequester.getInstance().registerFcmToken()
        }
    }
}
