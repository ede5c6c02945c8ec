package io.jmix.bpmflowui.processform;

import io.jmix.bpm.data.outcome.OutcomesContainer;
import io.jmix.bpmflowui.event.TaskCompletedUiEvent;
import io.jmix.bpmflowui.test.BpmTestSupport;
import io.jmix.bpmflowui.test.TestViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.flowable.variable.api.history.HistoricVariableInstance;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationListener;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ProcessFormJobsTest extends BpmTestSupport {

    static final String PROCESS = """
            <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL"
                         xmlns:flowable="http://flowable.org/bpmn" targetNamespace="test">
              <process id="%1$s" name="Process %1$s" isExecutable="true">
                <startEvent id="start"/>
                <sequenceFlow id="f1" sourceRef="start" targetRef="task"/>
                <userTask id="task" name="Review"/>
                <sequenceFlow id="f2" sourceRef="task" targetRef="end"/>
                <endEvent id="end"/>
              </process>
            </definitions>""";

    ProcessDefinition deployProcess(String key) {
        deploy(PROCESS.formatted(key));
        return bean(RepositoryService.class).createProcessDefinitionQuery().processDefinitionKey(key).singleResult();
    }

    Task startAndGetTask(String key) {
        ProcessInstance instance = bean(RuntimeService.class).startProcessInstanceByKey(key, Map.of("customer", "ACME"));
        return bean(TaskService.class).createTaskQuery().processInstanceId(instance.getId()).singleResult();
    }

    @Test
    void startsProcessWithBusinessKeyExplicitAndInjectedVariables() {
        ProcessDefinition definition = deployProcess("startJob");
        TestViews.OriginView origin = bean(io.jmix.flowui.Views.class).create(TestViews.OriginView.class);

        ProcessInstance instance = bean(ProcessStarting.class)
                .withProcessDefinition(definition)
                .withBusinessKey("ORD-1")
                .withOrigin(origin)
                .addProcessVariable("amount", 100)
                .addProcessVariable("note", "explicit")
                .saveInjectedProcessVariables()
                .start();

        assertThat(instance.getBusinessKey()).isEqualTo("ORD-1");
        assertThat(bean(RuntimeService.class).getVariables(instance.getId()))
                .containsEntry("amount", 500).containsEntry("note", "explicit");

        ProcessInstance second = bean(ProcessStarting.class).withProcessDefinition(definition).start();
        assertThat(second.getBusinessKey()).isNull();
        assertThat(bean(RuntimeService.class).getVariables(second.getId())).isEmpty();
    }

    @Test
    void startWithoutDefinitionFailsAndStartsNothing() {
        long before = bean(RuntimeService.class).createProcessInstanceQuery().count();

        assertThatThrownBy(() -> bean(ProcessStarting.class).addProcessVariable("a", 1).start())
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(bean(RuntimeService.class).createProcessInstanceQuery().count()).isEqualTo(before);
    }

    @Test
    void claimAssignsTaskToEffectiveUser() {
        deployProcess("claimJob");
        Task task = startAndGetTask("claimJob");
        Task other = startAndGetTask("claimJob");
        login("bob");

        TaskClaiming claiming = bean(TaskClaiming.class);
        claiming.withTask(task);
        bean(TaskClaiming.class).withTask(other);
        claiming.claim();

        TaskService taskService = bean(TaskService.class);
        assertThat(taskService.createTaskQuery().taskId(task.getId()).singleResult().getAssignee()).isEqualTo("bob");
        assertThat(taskService.createTaskQuery().taskId(other.getId()).singleResult().getAssignee()).isNull();
    }

    @Test
    void completesTaskWithAndWithoutOutcome() {
        deployProcess("completeJob");
        List<TaskCompletedUiEvent> events = new ArrayList<>();
        context().addApplicationListener((ApplicationListener<TaskCompletedUiEvent>) events::add);
        Task withOutcome = startAndGetTask("completeJob");
        Task withoutOutcome = startAndGetTask("completeJob");

        bean(TaskCompletion.class).withTask(withOutcome).withOutcome("approve").addProcessVariable("x", 1).complete();
        bean(TaskCompletion.class).withTask(withoutOutcome).complete();

        TaskService taskService = bean(TaskService.class);
        assertThat(taskService.createTaskQuery().taskId(withOutcome.getId()).count()).isZero();
        assertThat(taskService.createTaskQuery().taskId(withoutOutcome.getId()).count()).isZero();
        HistoricVariableInstance result = bean(org.flowable.engine.HistoryService.class)
                .createHistoricVariableInstanceQuery().processInstanceId(withOutcome.getProcessInstanceId())
                .variableName("task_result").singleResult();
        assertThat(result.getVariableTypeName()).isEqualTo("outcomes-container");
        OutcomesContainer outcomes = (OutcomesContainer) result.getValue();
        assertThat(outcomes.getOutcomes()).singleElement()
                .satisfies(o -> assertThat(o.getOutcomeId()).isEqualTo("approve"))
                .satisfies(o -> assertThat(o.getUser()).isEqualTo("admin"));
        assertThat(bean(org.flowable.engine.HistoryService.class).createHistoricVariableInstanceQuery()
                .processInstanceId(withoutOutcome.getProcessInstanceId()).variableName("task_result").count()).isZero();
        assertThat(events).extracting(e -> e.getTask().getId()).containsExactly(withOutcome.getId(), withoutOutcome.getId());
    }
}
