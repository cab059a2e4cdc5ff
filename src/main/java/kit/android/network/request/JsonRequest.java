/*
 * Sends JSON through Volley and hands the reply or the failure to a SimpleCallback. The
 * constructors fix the method and body, serialising a model through ResponseParser when one is
 * given. Volley reads the headers, content type and body from the overrides, turns the reply into
 * an object through parse on its worker thread, then calls deliverResponse or deliverError.
 * Subclasses such as ArrayRequest change only parse.
 */
package kit.android.network.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.network.callback.SimpleCallback;
import app.network.request.ErrorMessages;
import app.network.request.NetworkConfig;
import app.network.request.RequestHelper;

/**
 * A request with a JSON body whose JSON reply (object or array) goes to the callback. A failure
 * carries the HTTP status, or 0 with no reply, and the server's "message" or a default text.
 */
public class JsonRequest extends Request<Object> {

    private final String body;
    private final SimpleCallback callback;

    public JsonRequest(int method, String url, String body, SimpleCallback callback) {
        // Volley's own error listener is left null; failures reach the callback only through the
        // deliverError override.
        super(method, url, null);
        this.body = body;
        this.callback = callback;
    }

    public JsonRequest(String url, String body, SimpleCallback callback) {
        this(Method.POST, url, body, callback);
    }

    public JsonRequest(String url, SimpleCallback callback) {
        this(Method.GET, url, null, callback);
    }

    public JsonRequest(int method, String url, Object model, Type type, SimpleCallback callback) {
        this(method, url, ResponseParser.getInstance().toJson(model, type), callback);
    }

    @Override
    public Map<String, String> getHeaders() {
        return RequestHelper.getInstance().getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return NetworkConfig.getInstance().getContentType();
    }

    @Override
    public byte[] getBody() {
        // A request built without a body, such as a GET, sends none; otherwise the JSON text is
        // sent as UTF-8.
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    protected static String text(NetworkResponse response) {
        return new String(response.data, StandardCharsets.UTF_8);
    }

    protected Object parse(String text) throws Exception {
        // nextValue returns a JSONObject, a JSONArray or a plain value, depending on the reply's
        // first token.
        return new JSONTokener(text).nextValue();
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        try {
            // Any exception from parse, including one a subclass throws, becomes a VolleyError
            // that has no response. deliverError then reports status 0 with the default text, and
            // the JSON error text stays only on the error object.
            return Response.success(parse(text(response)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new VolleyError(ErrorMessages.getInstance().getJsonError(), e));
        }
    }

    @Override
    protected void deliverResponse(Object data) {
        // Only an object reply can carry a message; an array or any other value passes null to
        // onData.
        String message = data instanceof JSONObject ? ((JSONObject) data).optString("message", null) : null;
        callback.onResponse(data);
        callback.onData(data, message);
    }

    @Override
    public void deliverError(VolleyError error) {
        int status = 0;
        String message = null;
        if (error.networkResponse != null) {
            // An HTTP error keeps its status code; a failure with no response, such as an
            // unreachable host, stays at 0.
            status = error.networkResponse.statusCode;
            try {
                message = new JSONObject(text(error.networkResponse)).optString("message", null);
            } catch (JSONException ignored) {
                // a reply that is not JSON keeps the default text
            }
        }
        if (message == null) {
            message = ErrorMessages.getInstance().getDefaultMessage();
        }
        // All three callbacks run, in this order, with the same error; the last two get the status
        // and message worked out above.
        callback.onFailure(error);
        callback.onError(error, status, message);
        callback.onStatus(status, message);
    }
}
