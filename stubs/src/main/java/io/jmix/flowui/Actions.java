/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui;

import io.jmix.flowui.action.ListAction;
import io.jmix.flowui.action.PickerAction;
import io.jmix.flowui.action.multivaluepicker.MultiValueSelectAction;
import io.jmix.flowui.kit.action.Action;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Creates actions by type id: the picker actions and the grid actions ("list_*").
 */
@Component("flowui_Actions")
public class Actions {

    @Autowired
    protected ApplicationContext applicationContext;

    public Action create(String actionTypeId) {
        return create(actionTypeId, actionTypeId);
    }

    public Action create(String actionTypeId, String id) {
        // Only these type ids are known here; Jmix resolves any registered action type.
        Action action = switch (actionTypeId) {
            case "entity_lookup", "entity_clear", "value_clear" -> new PickerAction<>(actionTypeId);
            case "multi_value_select" -> new MultiValueSelectAction<>();
            default -> {
                if (!actionTypeId.startsWith("list_")) {
                    throw new IllegalArgumentException("Unknown action type " + actionTypeId);
                }
                yield new ListAction(id, actionTypeId);
            }
        };
        applicationContext.getAutowireCapableBeanFactory().autowireBean(action);
        return action;
    }
}
