/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.datepicker;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;

import io.jmix.core.metamodel.datatype.Datatype;

/**
 * A date field whose value is of its datatype's type (the browser picker is not rendered here).
 */
@Tag("vaadin-date-picker")
public class TypedDatePicker<V> extends AbstractField<TypedDatePicker<V>, V>
        implements HasSize, Focusable<TypedDatePicker<V>> {

    protected Datatype<V> datatype;

    public TypedDatePicker() {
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
