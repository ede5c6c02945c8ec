/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.textfield;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.shared.Registration;

import io.jmix.core.metamodel.datatype.Datatype;
import io.jmix.flowui.component.SupportsTypedValue;

import java.text.ParseException;

/**
 * A text field whose text is the formatted value of its datatype. Value change listeners added
 * through {@link HasValue} get the typed value.
 */
public class TypedTextField<V> extends TextField implements SupportsTypedValue<TypedTextField<V>, V> {

    protected Datatype<V> datatype;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public TypedTextField() {
        // Here HasValue listeners get parsed values; in Jmix they get the text, and typed values
        // come only through typed value change listeners.
        super.addValueChangeListener(event -> ComponentUtil.fireEvent(this, new TypedValueChangeEvent(this,
                parse(event.getValue()), parse(event.getOldValue()), event.isFromClient())));
    }

    public Datatype<V> getDatatype() {
        return datatype;
    }

    public void setDatatype(Datatype<V> datatype) {
        this.datatype = datatype;
    }

    @SuppressWarnings("unchecked")
    protected V parse(String text) {
        if (datatype == null) {
            return (V) text;
        }
        try {
            return text == null || text.isEmpty() ? null : datatype.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public V getTypedValue() {
        return parse(getValue());
    }

    @Override
    public void setTypedValue(V value) {
        setValue(value == null ? "" : datatype == null ? String.valueOf(value) : datatype.format(value));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Registration addTypedValueChangeListener(ComponentEventListener<TypedValueChangeEvent<TypedTextField<V>, V>> listener) {
        return ComponentUtil.addListener(this, TypedValueChangeEvent.class, (ComponentEventListener) listener);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Registration addValueChangeListener(HasValue.ValueChangeListener listener) {
        return super.addValueChangeListener(event -> listener.valueChanged(datatype == null ? event
                : new AbstractField.ComponentValueChangeEvent(this, this, event.getOldValue(), event.isFromClient()) {
                    @Override
                    public Object getValue() {
                        return parse(event.getValue());
                    }

                    @Override
                    public Object getOldValue() {
                        return parse(event.getOldValue());
                    }
                }));
    }
}
