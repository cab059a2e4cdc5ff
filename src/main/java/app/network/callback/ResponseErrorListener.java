/*
 * Callback for a failed request, given the Volley error together with a status code and message.
 */
package app.network.callback;

import com.android.volley.VolleyError;

public interface ResponseErrorListener {
    void onError(VolleyError error, int statusCode, String message);
}
