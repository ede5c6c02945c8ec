package io.jmix.bpmflowui.uicomponent.bpmnmodeler.command;

import io.jmix.bpm.entity.BeanMethodParamModel;

import java.util.List;

/**
 * Records on the element a call of a Spring bean method, keyed by the element id and the bean name.
 */
public record CreateOrUpdateSpringBeanCmd(String elementId, String beanName, String methodName,
                                          List<BeanMethodParamModel> methodParams) {
}
