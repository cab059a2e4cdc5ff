package app.network.callback;

/**
 * Listener that delivers the response with a specific type
 */
public interface ResponseListener<T> {
    /**
     * Called when the response is delivered.
     *
     * @param response the object representing the response. This has a specific type
     */
    void onResponse(T response);
}
