package app.network.callback;

import e.a.a.u;

/**
 * Receives a failed request's error together with a status code and a message.
 */
public interface ResponseErrorListener {
    void onError(u error, int statusCode, String message);
}
