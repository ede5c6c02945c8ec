/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.valuepicker;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;

import io.jmix.core.metamodel.model.MetaClass;
import io.jmix.flowui.action.PickerAction;
import io.jmix.flowui.kit.action.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * A field holding one entity of its meta class, set through its actions.
 */
@Tag("entity-picker")
public class EntityPicker<V> extends AbstractField<EntityPicker<V>, V> implements HasSize, Focusable<EntityPicker<V>> {

    protected MetaClass metaClass;
    protected final List<Action> actions = new ArrayList<>();

    public EntityPicker() {
        super(null);
    }

    public MetaClass getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    public void addAction(Action action) {
        actions.add(action);
        if (action instanceof PickerAction<?> pickerAction) {
            pickerAction.setTarget(this, metaClass == null ? null : metaClass.getJavaClass(), false);
        }
    }

    public List<Action> getActions() {
        return actions;
    }

    /**
     * Nothing is displayed here; Jmix shows the entity's instance name.
     */
    @Override
    protected void setPresentationValue(V value) {
    }
}
