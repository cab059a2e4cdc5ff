/*
 * Cancels Volley requests of the three supported types; any other object, including null, falls
 * through every instanceof check and is ignored without error.
 */
package app.network.request;

import com.android.volley.toolbox.StringRequest;

import kit.android.network.request.ArrayRequest;
import kit.android.network.request.JsonRequest;

public class RequestCanceller {


    public static void cancelRequest(Object request) {
        if (request instanceof StringRequest) {
            ((StringRequest) request).cancel();
        }else if (request instanceof JsonRequest) {
            ((JsonRequest) request).cancel();
        }else if (request instanceof ArrayRequest) {
            ((ArrayRequest) request).cancel();
        }
    }

    /**
     * Cancels each argument in turn; an empty argument list does nothing.
     */
    public static void cancelAll(Object... requests) {
        for(Object request: requests) {
            cancelRequest(request);
        }
    }
}
