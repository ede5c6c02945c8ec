/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.valuepicker;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;

import io.jmix.flowui.action.PickerAction;
import io.jmix.flowui.kit.action.Action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A field holding several values, set through its actions.
 */
@Tag("multi-value-picker")
public class JmixMultiValuePicker<V> extends AbstractField<JmixMultiValuePicker<V>, Collection<V>>
        implements HasSize, Focusable<JmixMultiValuePicker<V>> {

    protected final List<Action> actions = new ArrayList<>();

    public JmixMultiValuePicker() {
        super(null);
    }

    public void addAction(Action action) {
        actions.add(action);
        if (action instanceof PickerAction<?> pickerAction) {
            pickerAction.setTarget(this, null, true);
        }
    }

    public List<Action> getActions() {
        return actions;
    }

    @Override
    protected void setPresentationValue(Collection<V> value) {
    }
}
