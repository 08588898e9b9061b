/*
 * Stand-in for the uni-app runtime, which no registry serves: marks a module method that JS pages
 * may call. Only what this module uses is here.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** Whether the runtime calls the method on the main thread. */
    boolean uiThread() default true;
}
