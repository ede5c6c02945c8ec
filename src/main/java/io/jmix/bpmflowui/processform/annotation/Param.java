/*
 * Runtime-retained type annotation with one required name string, used as the element type of
 * ProcessForm params.
 */
package io.jmix.bpmflowui.processform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
    String name();
}
