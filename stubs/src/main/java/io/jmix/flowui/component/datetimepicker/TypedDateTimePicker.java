/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.datetimepicker;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;

import io.jmix.core.metamodel.datatype.Datatype;

/**
 * A date and time field whose value is of its datatype's type (the browser picker is not rendered here).
 */
@Tag("vaadin-date-time-picker")
public class TypedDateTimePicker<V> extends AbstractField<TypedDateTimePicker<V>, V>
        implements HasSize, Focusable<TypedDateTimePicker<V>> {

    protected Datatype<V> datatype;

    public TypedDateTimePicker() {
        super(null);
    }

    public void setDatatype(Datatype<V> datatype) {
        this.datatype = datatype;
    }

    @Override
    protected void setPresentationValue(V value) {
        getElement().setProperty("value", datatype == null || value == null ? "" : datatype.format(value));
    }
}
