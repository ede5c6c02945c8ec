/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.shared.Registration;

/**
 * A field whose text stands for a value of another type.
 */
public interface SupportsTypedValue<C extends Component, V> {

    V getTypedValue();

    void setTypedValue(V value);

    Registration addTypedValueChangeListener(ComponentEventListener<TypedValueChangeEvent<C, V>> listener);

    class TypedValueChangeEvent<C extends Component, V> extends ComponentEvent<C> {

        protected final V value;
        protected final V oldValue;

        public TypedValueChangeEvent(C source, V value, V oldValue, boolean fromClient) {
            super(source, fromClient);
            this.value = value;
            this.oldValue = oldValue;
        }

        public V getValue() {
            return value;
        }

        public V getOldValue() {
            return oldValue;
        }
    }
}
