/*
 * Runtime-retained field annotation carrying one optional name string, which defaults to an empty
 * string when the annotation gives none.
 */
package io.jmix.bpmflowui.processform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ProcessFormParam {

    /**
     * The name of the process form parameter.
     */
    String name() default "";
}
