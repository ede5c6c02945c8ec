/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.kit.component;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.select.Select;

import java.util.ArrayList;
import java.util.Map;

public final class ComponentUtils {

    private ComponentUtils() {
    }

    public static <T> void setItemsMap(ComboBox<T> component, Map<T, String> items) {
        component.setItems(new ArrayList<>(items.keySet()));
        component.setItemLabelGenerator(item -> items.getOrDefault(item, String.valueOf(item)));
    }

    public static <T> void setItemsMap(Select<T> component, Map<T, String> items) {
        component.setItems(new ArrayList<>(items.keySet()));
        component.setItemLabelGenerator(item -> items.getOrDefault(item, String.valueOf(item)));
    }

    public static Icon convertToIcon(VaadinIcon icon) {
        return icon.create();
    }
}
