/*
 * Gson exclusion strategy that keeps every class but drops each field annotated with FieldTag.
 */
package app.network.request;

import app.network.callback.FieldTag;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class FieldAnnotationMatcher implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class<?> klass) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
        // Fields without the marker return false and are handled normally.
        return fieldAttributes.getAnnotation(FieldTag.class) != null;
    }
}
