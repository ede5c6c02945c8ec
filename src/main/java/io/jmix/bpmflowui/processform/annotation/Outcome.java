/*
 * Runtime-retained type annotation holding a required id string and an array of OutputVariable
 * entries that is empty unless given.
 */
package io.jmix.bpmflowui.processform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Outcome {

    String id();

    OutputVariable[] outputVariables() default {};
}
