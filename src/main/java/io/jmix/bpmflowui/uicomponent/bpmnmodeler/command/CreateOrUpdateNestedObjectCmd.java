package io.jmix.bpmflowui.uicomponent.bpmnmodeler.command;

import java.util.Map;

/**
 * Sets properties of the object that a property of the element refers to, e.g. the process
 * ("processRef", "bpmn:Process") of a participant; the object is created when missing.
 */
public record CreateOrUpdateNestedObjectCmd(String elementId, String propertyName, String type,
                                            Map<String, Object> properties) {
}
