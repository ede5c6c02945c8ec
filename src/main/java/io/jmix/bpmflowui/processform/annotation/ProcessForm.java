/*
 * Runtime-retained type annotation grouping allowed process keys, Param entries, Outcome entries
 * and OutputVariable entries; each array defaults to empty, so every element is optional.
 */
package io.jmix.bpmflowui.processform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ProcessForm {

    String[] allowedProcessKeys() default {};

    Param[] params() default {};

    Outcome[] outcomes() default {};

    OutputVariable[] outputVariables() default {};
}
