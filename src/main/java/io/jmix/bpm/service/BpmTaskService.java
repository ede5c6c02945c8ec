package io.jmix.bpm.service;

import io.jmix.bpm.data.outcome.OutcomesContainer;
import io.jmix.core.usersubstitution.CurrentUserSubstitution;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.engine.TaskService;
import org.flowable.task.api.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("bpm_BpmTaskService")
public class BpmTaskService {

    @Autowired
    protected TaskService taskService;
    @Autowired
    protected CurrentUserSubstitution currentUserSubstitution;

    /**
     * Completes the task without recording an outcome.
     */
    public void complete(String taskId, Map<String, Object> processVariables) {
        taskService.complete(taskId, processVariables);
    }

    /**
     * Records the outcome, with the effective user and the current date, in the process variable
     * {@code <taskDefinitionKey>_result} (an {@link OutcomesContainer}) and completes the task.
     */
    public void completeTaskWithOutcome(String taskId, String outcomeId, Map<String, Object> processVariables) {
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        // There is one variable per task definition, e.g. task key approve gives approve_result.
        // Every instance of a multi-instance task adds to it.
        String variableName = task.getTaskDefinitionKey() + "_result";

        // Read through the task, so a variable set on a parent scope is found too. The first
        // completion creates the container.
        OutcomesContainer outcomesContainer = (OutcomesContainer) taskService.getVariable(taskId, variableName);
        if (outcomesContainer == null) {
            outcomesContainer = new OutcomesContainer();
        }
        outcomesContainer.getOutcomes().add(new OutcomesContainer.Outcome(task.getExecutionId(), outcomeId,
                currentUserSubstitution.getEffectiveUser().getUsername(), new Date()));

        // Copied so the caller's map is left unchanged. The outcome variable replaces any entry of
        // the same name.
        Map<String, Object> variables = new HashMap<>(processVariables);
        variables.put(variableName, outcomesContainer);
        taskService.complete(taskId, variables);
    }
}
