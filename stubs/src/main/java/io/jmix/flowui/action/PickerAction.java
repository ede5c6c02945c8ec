/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.action;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;

import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.component.UiComponentUtils;
import io.jmix.flowui.kit.action.BaseAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * An action of a value picker: "entity_lookup" and "multi_value_select" let the user pick entities
 * in the entity's list view, "entity_clear" and "value_clear" empty the field.
 */
public class PickerAction<V> extends BaseAction {

    @Autowired
    protected DialogWindows dialogWindows;

    protected HasValue<?, Object> target;
    protected Class<?> entityClass;
    protected boolean multiple;

    public PickerAction(String id) {
        super(id);
    }

    @SuppressWarnings("unchecked")
    public void setTarget(HasValue<?, ?> target, Class<?> entityClass, boolean multiple) {
        this.target = (HasValue<?, Object>) target;
        if (entityClass != null) {
            this.entityClass = entityClass;
        }
        this.multiple = multiple;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void execute(Component component) {
        if (id.endsWith("_clear")) {
            target.clear();
        } else {
            dialogWindows.lookup(UiComponentUtils.findView((Component) target), (Class) entityClass, selected ->
                    target.setValue(multiple ? selected : selected.stream().findFirst().orElse(null))).open();
        }
    }
}
