package io.jmix.bpmflowui.uicomponent.bpmnmodeler.command;

import java.util.Map;

/**
 * Writes an extension element of the given type on the element. With {@code createNew} a new
 * extension element is added even if one of that type exists; otherwise the existing one is updated.
 */
public record CreateOrUpdateExtensionElementCmd(String elementId, String type, Map<String, Object> properties,
                                                boolean createNew) {

    /**
     * Defaults createNew to false, so an existing extension element of that type is updated rather
     * than a second one added.
     */
    public CreateOrUpdateExtensionElementCmd(String elementId, String type, Map<String, Object> properties) {
        this(elementId, type, properties, false);
    }
}
