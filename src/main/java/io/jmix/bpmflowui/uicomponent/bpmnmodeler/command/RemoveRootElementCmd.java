package io.jmix.bpmflowui.uicomponent.bpmnmodeler.command;

/**
 * Serialized as JSON with the fields elementId and type.
 */
public record RemoveRootElementCmd(String elementId, String type) {
}
