/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.action.multivaluepicker;

import io.jmix.core.Metadata;
import io.jmix.flowui.action.PickerAction;

import org.springframework.beans.factory.annotation.Autowired;

public class MultiValueSelectAction<E> extends PickerAction<E> {

    @Autowired
    protected Metadata metadata;

    public MultiValueSelectAction() {
        super("multi_value_select");
    }

    public void setEntityName(String entityName) {
        this.entityClass = metadata.getClass(entityName).getJavaClass();
    }
}
