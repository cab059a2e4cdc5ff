package kit.android.network.request;

import app.network.callback.SimpleCallback;

/**
 * A GET whose JSON array reply is read into the given array class.
 */
public class ArrayRequest extends JsonRequest {

    private final Class<?> type;

    public ArrayRequest(String url, Class<?> type, SimpleCallback callback) {
        super(url, callback);
        this.type = type;
    }

    @Override
    protected Object parse(String text) {
        return ResponseParser.getInstance().fromJson(text, type);
    }
}
