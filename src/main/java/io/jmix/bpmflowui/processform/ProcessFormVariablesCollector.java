package io.jmix.bpmflowui.processform;

import com.google.common.base.Strings;
import com.vaadin.flow.component.HasValue;

import io.jmix.bpmflowui.processform.annotation.ProcessVariable;
import io.jmix.flowui.component.SupportsTypedValue;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.View;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * Collects the values of a view's {@link ProcessVariable} fields.
 */
@Component("bpm_ProcessFormVariablesCollector")
public class ProcessFormVariablesCollector {

    /**
     * The values under the annotation's name, or else the field's name: a component's value, a
     * container's item, or the field's own value. A null origin gives an empty map.
     */
    public Map<String, Object> collectInjectedProcessVariables(@Nullable View<?> origin) {
        Map<String, Object> variables = new HashMap<>();
        if (origin != null) {
            // doWithFields visits the class first and then its superclasses, so inherited fields
            // count too. A superclass field with the same resulting name overwrites the earlier
            // entry.
            ReflectionUtils.doWithFields(origin.getClass(), field -> {
                // Required for private fields; without it field.get throws IllegalAccessException.
                ReflectionUtils.makeAccessible(field);
                String name = field.getAnnotation(ProcessVariable.class).name();
                variables.put(Strings.isNullOrEmpty(name) ? field.getName() : name, valueOf(field.get(origin)));
            }, field -> field.isAnnotationPresent(ProcessVariable.class));
        }
        return variables;
    }

    protected Object valueOf(Object fieldValue) {
        // SupportsTypedValue is checked before HasValue because a component can implement both,
        // and the typed value takes precedence. A null field value is returned as null.
        if (fieldValue instanceof SupportsTypedValue<?, ?> typed) {
            return typed.getTypedValue();
        } else if (fieldValue instanceof HasValue<?, ?> hasValue) {
            return hasValue.getValue();
        } else if (fieldValue instanceof InstanceContainer<?> container) {
            return container.getItem();
        }
        return fieldValue;
    }
}
