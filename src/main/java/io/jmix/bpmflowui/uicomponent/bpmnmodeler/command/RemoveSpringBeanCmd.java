package io.jmix.bpmflowui.uicomponent.bpmnmodeler.command;

/**
 * Keyed like CreateOrUpdateSpringBeanCmd, by element id and bean name.
 */
public record RemoveSpringBeanCmd(String elementId, String beanName) {
}
