/*
 * Creates one process-wide Volley request queue on the first init call and hands it out through
 * getInstance. RequestHelper.enqueue adds every accepted request to that queue, so init must run
 * before any enqueue; until then getInstance returns null.
 */
package app.network.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestQueueManager {

    /**
     * Stays null until init is called; any later init call keeps the first instance and ignores
     * its context.
     */
    private static RequestQueueManager instance;
    private RequestQueue requestQueue;
    private int cacheSize = 4 * 1024 * 1024;

    public static void init(Context context) {
        if (instance == null) {
            instance = new RequestQueueManager(context);
        }
    }

    public static RequestQueueManager getInstance(){
        return instance;
    }

    private RequestQueueManager(Context context) {
        LruCache lruCache = new LruCache<String, Bitmap>(cacheSize);
        this.requestQueue = Volley.newRequestQueue(context);
        ImageLoader imageLoader = new ImageLoader(this.requestQueue, new ImageLoader.ImageCache(){

            @Override
            public Bitmap getBitmap(String s) {
                return null;
            }

            @Override
            public void putBitmap(String s, Bitmap bitmap) {

            }
        });
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
