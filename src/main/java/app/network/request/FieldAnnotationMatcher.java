package app.network.request;

import app.network.callback.FieldTag;

/**
 * Field-based matcher: classes are never matched, only fields tagged with FieldTag.
 */
public class FieldAnnotationMatcher implements e.b.b.b_2 {

    @Override
    public boolean a(Class<?> klass) {
        // No class is ever matched by its type alone.
        return false;
    }

    @Override
    public boolean a(e.b.b.c_2 fieldAttributes) {
        // True exactly when the FieldTag lookup on the field yields a non-null result.
        return fieldAttributes.a(FieldTag.class) != null;
    }
}
