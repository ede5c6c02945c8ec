package io.jmix.bpm.provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Spring bean whose methods the BPMN modeler offers as a provider that returns a single user, e.g. a task assignee.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface UserProvider {

    /**
     * Description shown next to the bean name.
     */
    String value() default "";
}
