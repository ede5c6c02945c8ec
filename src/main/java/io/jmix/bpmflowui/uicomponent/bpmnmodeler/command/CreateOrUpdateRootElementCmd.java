package io.jmix.bpmflowui.uicomponent.bpmnmodeler.command;

import java.util.Map;

/**
 * Creates a root element of the document (e.g. "bpmn:Error") or updates the one with the given id.
 */
public record CreateOrUpdateRootElementCmd(String elementId, String type, Map<String, Object> properties) {
}
