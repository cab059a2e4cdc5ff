/*
 * Callback receiving a status code with its message.
 */
package app.ui.feedback;

public interface StatusListener {
    void onStatus(int statusCode, String message);
}
