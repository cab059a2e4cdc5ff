package app.network.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import e.a.a.o;
import e.a.a.w.k_2;
import e.a.a.w.q;

/**
 * Owns the single request queue. init must run before getInstance returns anything.
 */
public class RequestQueueManager {

    private static RequestQueueManager instance;
    private o requestQueue;
    /**
     * 4 * 1024 * 1024 = 4,194,304.
     */
    private int cacheSize = 4 * 1024 * 1024;

    /**
     * Only the first call creates the instance; the contexts of later calls are ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new RequestQueueManager(context);
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static RequestQueueManager getInstance(){
        return instance;
    }

    /**
     * Private, so init is the only way to create an instance.
     */
    private RequestQueueManager(Context context) {
        LruCache lruCache = new LruCache<String, Bitmap>(cacheSize);
        this.requestQueue = q.a(context);
        k_2 imageLoader = new k_2(this.requestQueue, new k_2.a(){

            @Override
            public Bitmap getBitmap(String s) {
                return null;
            }

            @Override
            public void putBitmap(String s, Bitmap bitmap) {

            }
        });
    }

    public o getRequestQueue() {
        return requestQueue;
    }
}
