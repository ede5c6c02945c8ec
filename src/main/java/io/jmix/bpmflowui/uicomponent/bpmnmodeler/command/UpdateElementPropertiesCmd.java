package io.jmix.bpmflowui.uicomponent.bpmnmodeler.command;

import java.util.Map;

/**
 * Sets properties of the element with the given id.
 */
public record UpdateElementPropertiesCmd(String elementId, Map<String, Object> properties) {
}
