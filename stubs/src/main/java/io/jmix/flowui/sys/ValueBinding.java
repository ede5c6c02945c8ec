/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.sys;

import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.select.Select;

import io.jmix.core.impl.NotifyingEntities;
import io.jmix.core.metamodel.datatype.DatatypeRegistry;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.model.InstanceContainer;

import java.util.Arrays;
import java.util.Objects;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Binds a field to a property of a container's item: the field shows the property, and an edit of
 * the field sets it, which fires the container's ItemPropertyChangeEvent.
 */
@Component("flowui_ValueBinding")
public class ValueBinding {

    @Autowired
    protected DatatypeRegistry datatypeRegistry;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void bind(HasValue field, InstanceContainer<?> container, String property) {
        Class<?> type = new BeanWrapperImpl(container.getEntityClass()).getPropertyType(property);
        if (type != null && type.isEnum()) {
            if (field instanceof ComboBox comboBox) {
                comboBox.setItems(Arrays.asList(type.getEnumConstants()));
            } else if (field instanceof Select select) {
                select.setItems(Arrays.asList(type.getEnumConstants()));
            }
        }
        if (field instanceof TypedTextField textField && type != null && type != String.class) {
            textField.setDatatype(datatypeRegistry.get(type));
        }
        boolean[] updating = {false};
        Runnable read = () -> {
            if (updating[0]) {
                return;
            }
            updating[0] = true;
            try {
                Object item = container.getItem();
                Object value = item == null ? null
                        : new BeanWrapperImpl(NotifyingEntities.unwrap(item)).getPropertyValue(property);
                if (field instanceof TypedTextField textField) {
                    textField.setTypedValue(value);
                } else {
                    field.setValue(value == null ? field.getEmptyValue() : value);
                }
            } finally {
                updating[0] = false;
            }
        };
        container.addItemChangeListener(item -> read.run());
        container.addItemPropertyChangeListener(event -> {
            if (property.equals(event.getProperty())) {
                read.run();
            }
        });
        field.addValueChangeListener(event -> {
            Object item = container.getItem();
            if (updating[0] || item == null) {
                return;
            }
            Object value = field instanceof TypedTextField textField ? textField.getTypedValue() : event.getValue();
            if ("".equals(value)) {
                value = null;
            }
            BeanWrapperImpl wrapper = new BeanWrapperImpl(NotifyingEntities.unwrap(item));
            Object prev = wrapper.getPropertyValue(property);
            if (Objects.equals(prev, value)) {
                return;
            }
            updating[0] = true;
            try {
                new BeanWrapperImpl(item).setPropertyValue(property, value);
                if (!NotifyingEntities.isProxy(item)) {
                    container.fireItemPropertyChange(property, prev, value);
                }
            } finally {
                updating[0] = false;
            }
        });
        read.run();
    }
}
