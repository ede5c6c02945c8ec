package io.jmix.bpmflowui.uicomponent.bpmnmodeler.command;

import java.util.List;
import java.util.Map;

/**
 * Adds a listener extension element (e.g. "flowable:ExecutionListener") with its field injections.
 */
public record CreateListenerCmd(String elementId, String listenerType, Map<String, Object> properties,
                                List<Map<String, Object>> fields) {
}
