package io.jmix.bpmflowui.processform;

import io.jmix.flowui.view.View;

import java.util.Map;

import org.flowable.task.api.Task;

/**
 * Fluent builder for completing a user task, with an optional outcome.
 */
public interface TaskCompletion {

    TaskCompletion withOrigin(View origin);

    TaskCompletion withTask(Task task);

    TaskCompletion withProcessVariables(Map<String, Object> processVariables);

    TaskCompletion addProcessVariable(String name, Object value);

    TaskCompletion withOutcome(String outcome);

    /**
     * Injected variables from the origin view are added at completion time and override same-named
     * explicit ones.
     */
    TaskCompletion saveInjectedProcessVariables();

    void complete();
}
