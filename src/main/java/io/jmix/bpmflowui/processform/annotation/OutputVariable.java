/*
 * Runtime-retained type annotation pairing a required name string with a required Class value,
 * neither having a default.
 */
package io.jmix.bpmflowui.processform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface OutputVariable {

    String name();

    Class type();
}
