package io.jmix.bpm.provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Spring bean whose methods the BPMN modeler offers as a provider that returns a list of user groups, e.g. candidate groups.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface UserGroupListProvider {

    /**
     * Description shown next to the bean name.
     */
    String value() default "";
}
