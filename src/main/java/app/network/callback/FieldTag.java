/*
 * Field marker kept at runtime so FieldAnnotationMatcher can find it by reflection and make Gson
 * skip the field.
 */
package app.network.callback;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldTag {
}
