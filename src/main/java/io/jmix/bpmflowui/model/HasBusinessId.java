package io.jmix.bpmflowui.model;

/**
 * A model element identified in the BPMN document by its id, here called the business id.
 */
public interface HasBusinessId {

    /**
     * In the models shown, a plain field with no default, so null until set.
     */
    String getBusinessId();
}
