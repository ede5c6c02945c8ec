/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.datetimepicker;

import com.vaadin.flow.component.Tag;

import io.jmix.flowui.component.datepicker.TypedDatePicker;

/**
 * A date and time field whose value is of its datatype's type (the browser picker is not rendered
 * here).
 */
@Tag("vaadin-date-time-picker")
public class TypedDateTimePicker<V> extends TypedDatePicker<V> {
}
