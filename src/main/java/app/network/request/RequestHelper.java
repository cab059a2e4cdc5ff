/*
 * Shared helper that builds request headers and queues Volley requests. getHeaders merges the JSON
 * content type from NetworkConfig with the header list last passed to setHeaders. enqueue gives
 * StringRequest, JsonRequest and ArrayRequest objects a retry policy from NetworkConfig and adds
 * them to RequestQueueManager's queue, so RequestQueueManager.init must have run first.
 */
package app.network.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import app.network.cache.RequestQueueManager;
import app.network.model.HttpHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kit.android.network.request.ArrayRequest;
import kit.android.network.request.JsonRequest;

public class RequestHelper {

    private static RequestHelper instance;
    /**
     * Holds the list passed to setHeaders as given; null means no custom headers.
     */
    private ArrayList<HttpHeader> headers;

    public static RequestHelper getInstance(){
        if (instance == null) instance = new RequestHelper();
        return instance;
    }

    /**
     * Builds the headers for a request: the content type when JSON is used, then the custom headers.
     */
    public Map<String, String> getHeaders(){
        Map<String, String> params = new HashMap<String, String>();
        if (NetworkConfig.getInstance().isUseJson()) {
            params.put("Content-Type", NetworkConfig.getInstance().getContentType());
        }
        if (headers != null && !headers.isEmpty()) {
            for (HttpHeader header : headers) {
                // A custom header named Content-Type overwrites the JSON value put above, and when
                // two headers share a name the later one in the list wins.
                params.put(header.getName(), header.getValue());
            }
        }
        return params;
    }

    public RequestHelper() {

    }

    public void setHeaders(ArrayList<HttpHeader> headers) {
        this.headers = headers;
    }

    public void enqueue(Object request) {
        Request req = null;
        DefaultRetryPolicy retry;

        if (request instanceof StringRequest) {
            req = (StringRequest) request;
            // 10,000 ms timeout, at most one retry, backoff 1.0: Volley adds timeout × 1.0 on the
            // retry, so the retry waits 20,000 ms.
            retry = new DefaultRetryPolicy(NetworkConfig.getInstance().getTimeout(), 1, 1.0f);
        }else if (request instanceof JsonRequest) {
            req = (JsonRequest) request;
            retry = new DefaultRetryPolicy(NetworkConfig.getInstance().getTimeout(), 1, 1.0f);
        }else if (request instanceof ArrayRequest) {
            req = (ArrayRequest) request;
            retry = new DefaultRetryPolicy(NetworkConfig.getInstance().getTimeout(), 1, 1.0f);
        }else {
            // Unsupported types, including null, are dropped without being queued.
            return;
        }

        req.setRetryPolicy(retry);

        RequestQueueManager.getInstance().getRequestQueue().add(req);

    }
}
