package io.jmix.bpmflowui.uicomponent.bpmnmodeler.command;

/**
 * Sets the reference property (e.g. "errorRef") of the element's event definition to the root
 * element of type {@code refType} with id {@code refId}; a null id clears it.
 */
public record UpdateEventDefinitionCmd(String elementId, String eventDefinitionType, String refType, String refId,
                                       String refPropertyName) {
}
