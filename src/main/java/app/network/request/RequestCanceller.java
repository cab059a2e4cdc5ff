package app.network.request;

import e.a.a.w.p;

import app.network.requests.CustomRequest;

/**
 * Cancels a request of any of the known request types without the caller casting it first.
 */
public class RequestCanceller {


    /**
     * The first matching type wins. Null and unrecognised types fall through every branch and are
     * ignored.
     */
    public static void cancelRequest(Object request) {
        if (request instanceof app.network.requests.GenericRequest) {
            ((app.network.requests.GenericRequest) request).cancel();
        }else if (request instanceof p) {
            ((p) request).cancel();
        }else if (request instanceof CustomRequest) {
            ((CustomRequest) request).cancel();
        }else if (request instanceof app.network.requests.BodyRequest) {
            ((app.network.requests.BodyRequest) request).cancel();
        }else if (request instanceof app.network.requests.ArrayBodyRequest) {
            ((app.network.requests.ArrayBodyRequest) request).cancel();
        }else if (request instanceof app.network.requests.DataRequest) {
            ((app.network.requests.DataRequest) request).cancel();
        }
    }

    /**
     * A null array throws NullPointerException; null elements inside it are skipped by
     * cancelRequest.
     */
    public static void cancelAll(Object... requests) {
        for(Object request: requests) {
            cancelRequest(request);
        }
    }
}
