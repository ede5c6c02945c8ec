/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;

import io.jmix.flowui.view.View;

import java.util.Objects;
import java.util.Optional;

public final class UiComponentUtils {

    private UiComponentUtils() {
    }

    /**
     * Sets the value, a null meaning the field's empty value.
     */
    public static <V> void setValue(HasValue<?, V> component, V value) {
        component.setValue(value == null ? component.getEmptyValue() : value);
    }

    /**
     * Finds a component by id in the component tree of the root, views included.
     */
    public static Optional<Component> findComponent(Component root, String id) {
        if (root instanceof View<?> view) {
            Component registered = view.getComponentById(id);
            if (registered != null) {
                return Optional.of(registered);
            }
        }
        if (Objects.equals(root.getId().orElse(null), id)) {
            return Optional.of(root);
        }
        return root.getChildren()
                .map(child -> findComponent(child, id))
                .flatMap(Optional::stream)
                .findFirst();
    }

    /**
     * The view that holds the component.
     */
    public static View<?> findView(Component component) {
        Component c = component;
        while (c != null && !(c instanceof View<?>)) {
            c = c.getParent().orElse(null);
        }
        return (View<?>) c;
    }
}
