package io.jmix.bpmflowui.view.modeler.properties;

import io.jmix.bpmflowui.uicomponent.bpmnmodeler.BpmnModeler;
import io.jmix.flowui.view.StandardView;

/**
 * A properties panel of one BPMN element: it holds the element's model and the modeler its
 * changes are sent to.
 */
public abstract class AbstractElementPropertiesComponent<T> extends StandardView {

    protected T editedEntity;
    protected BpmnModeler modeler;

    /**
     * The class of the model this panel edits.
     */
    public abstract Class<T> getInstanceClass();

    public T getEditedEntity() {
        return editedEntity;
    }

    public void setEditedEntity(T editedEntity) {
        this.editedEntity = editedEntity;
    }

    public BpmnModeler getModeler() {
        return modeler;
    }

    /**
     * Not set by FragmentCreator, so the caller sets it before any change is sent.
     */
    public void setModeler(BpmnModeler modeler) {
        this.modeler = modeler;
    }
}
