/*
 * Read-only holder of response bytes, message and URL; no setter or constructor assigns them.
 */
package app.network.model;

public class NetworkResult {
    private byte[] data;
    private String message;
    private String url;

    public byte[] getData() {
        return data;
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }

}
