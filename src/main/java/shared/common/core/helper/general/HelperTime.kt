package shared.common.core.helper.general

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The current time as "yyyy-MM-dd HH:mm:ss", so its first 10 characters are the date.
 */
class HelperTime private constructor() {

    val timeStamp: String
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    companion object {
        fun get() = HelperTime()
    }
}
