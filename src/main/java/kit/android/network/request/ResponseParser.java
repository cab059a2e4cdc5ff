/*
 * Holds one shared Gson, built with FieldAnnotationMatcher as its exclusion strategy. It writes
 * request bodies for JsonRequest and reads replies into classes for ArrayRequest. Callers reach it
 * through getInstance.
 */
package kit.android.network.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import app.network.request.FieldAnnotationMatcher;

/**
 * The one Gson of the network layer; fields tagged with FieldTag are left out.
 */
public class ResponseParser {

    private static final ResponseParser instance = new ResponseParser();
    private final Gson gson = new GsonBuilder().setExclusionStrategies(new FieldAnnotationMatcher()).create();

    public static ResponseParser getInstance() {
        return instance;
    }

    /**
     * Gives the Type of a TypeToken, which can describe generic types that a Class cannot.
     */
    public Type getType(TypeToken<?> typeToken) {
        return typeToken.getType();
    }

    public String toJson(Object model, Type type) {
        return gson.toJson(model, type);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
