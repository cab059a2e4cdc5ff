/*
 * Lazily created shared settings read by RequestHelper: a request timeout of 10,000 ms, and a JSON
 * content type that is sent only when useJson is true.
 */
package app.network.request;

import android.graphics.Bitmap;

public class NetworkConfig {

    private static NetworkConfig instance;
    private int cacheSize = 10 * 1024 * 1024;
    /**
     * In milliseconds: 10 * 1000 = 10,000, used as the initial timeout of each retry policy.
     */
    private int timeout = 10 * 1000;
    private String contentType;
    public static String defaultEncoding =  "utf-8";
    private boolean useJson;

    public static NetworkConfig getInstance() {
        if (instance == null) { instance = new NetworkConfig(); }
        return instance;
    }

    public NetworkConfig() {
        Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.JPEG;
        this.contentType = "application/json; charset=utf-8";
    }

    public int getTimeout() { return timeout; }

    public String getContentType() {
        return contentType;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public boolean isUseJson() {
        return useJson;
    }
}
