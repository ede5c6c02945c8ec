package io.jmix.bpmflowui.processform;

import io.jmix.flowui.view.View;

import java.util.Map;

import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;

/**
 * Fluent builder for starting a process instance; only the process definition is required before
 * start().
 */
public interface ProcessStarting {

    ProcessStarting withOrigin(View origin);

    ProcessStarting withProcessDefinition(ProcessDefinition processDefinition);

    ProcessStarting withBusinessKey(String businessKey);

    ProcessStarting withProcessVariables(Map<String, Object> processVariables);

    ProcessStarting addProcessVariable(String name, Object value);

    /**
     * Adds the origin view's injected variables at start time, overriding same-named explicit
     * ones.
     */
    ProcessStarting saveInjectedProcessVariables();

    ProcessInstance start();
}
