package io.jmix.bpmflowui.uicomponent.bpmnmodeler.command;

/**
 * Removes every extension element of the given type from the element.
 */
public record RemoveExtensionElementsCmd(String elementId, String extensionType) {
}
