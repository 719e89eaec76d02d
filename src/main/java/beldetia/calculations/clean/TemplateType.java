/*
 * Annotation naming the input format each iterator factory handles.
 */
package beldetia.calculations.clean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention lets the locator read the type through reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TemplateType {
    String SERIALIZED = "serialized";
    String FILE = "file";

    String type();
}
