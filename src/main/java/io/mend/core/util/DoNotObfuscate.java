package io.mend.core.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or field whose name must survive obfuscation (JSON DTOs, reflectively used names).
 * The optional value says why.
 */
@Retention(RetentionPolicy.CLASS)
public @interface DoNotObfuscate {
    /**
     * With CLASS retention this stays in class files but cannot be read by reflection at run time.
     */
    String value() default "";
}
