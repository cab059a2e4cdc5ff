/*
 * Base class with empty bodies for both listener interfaces plus extra hooks, so a subclass
 * overrides only the callbacks it needs.
 */
package app.network.callback;

import com.android.volley.VolleyError;

public abstract class SimpleCallback implements ResponseListener, ResponseErrorListener {

    /**
     * ResponseListener is implemented raw, so the response arrives as Object.
     */
    @Override
    public void onResponse(Object response) {}
    public void onFailure(VolleyError error) {}
    public void onData(Object data, String message) {}
    @Override
    public void onError(VolleyError error, int statusCode, String message) {}
    public void onStatus(int statusCode, String message) {}
    public void onCount(Integer count) {}

}
