/*
 * Writes debug lines under one tag; a null message logs as null.
 */
package app.logging;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void log(String message) {
        Log.d("Covoid", String.valueOf(message));
    }
}
