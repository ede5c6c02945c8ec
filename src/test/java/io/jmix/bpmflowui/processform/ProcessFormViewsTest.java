package io.jmix.bpmflowui.processform;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;

import io.jmix.bpm.data.form.FormData;
import io.jmix.bpmflowui.test.BpmTestSupport;
import io.jmix.bpmflowui.test.TestViews;
import io.jmix.bpmflowui.view.defaultstartform.DefaultStartProcessForm;
import io.jmix.bpmflowui.view.defaulttaskform.DefaultTaskProcessForm;
import io.jmix.bpmflowui.view.inputdialogform.InputDialogStartProcessForm;
import io.jmix.bpmflowui.view.inputdialogform.InputDialogTaskProcessForm;
import io.jmix.flowui.ViewNavigators;
import io.jmix.flowui.Views;
import io.jmix.flowui.component.UiComponentUtils;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.view.View;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.flowable.engine.HistoryService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.task.api.Task;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ProcessFormViewsTest extends BpmTestSupport {

    static final String PROCESS = """
            <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL"
                         xmlns:flowable="http://flowable.org/bpmn" targetNamespace="test">
              <process id="%1$s" name="Process %1$s" isExecutable="true">
                <startEvent id="start"><extensionElements>%2$s</extensionElements></startEvent>
                <sequenceFlow id="f1" sourceRef="start" targetRef="task"/>
                <userTask id="task" name="Review %1$s"><extensionElements>%2$s</extensionElements></userTask>
                <sequenceFlow id="f2" sourceRef="task" targetRef="end"/>
                <endEvent id="end"/>
              </process>
            </definitions>""";

    ProcessDefinition deployProcess(String key, String formData) {
        deploy(PROCESS.formatted(key, formData));
        return bean(RepositoryService.class).createProcessDefinitionQuery().processDefinitionKey(key).singleResult();
    }

    Task startAndGetTask(ProcessDefinition definition) {
        String instanceId = bean(RuntimeService.class)
                .startProcessInstanceById(definition.getId(), Map.of("customer", "ACME")).getId();
        return bean(TaskService.class).createTaskQuery().processInstanceId(instanceId).singleResult();
    }

    View<?> shownView(String openMode) {
        return "DIALOG".equals(openMode) ? TestViews.openViews().get(TestViews.openViews().size() - 1)
                : bean(ViewNavigators.class).getCurrentView();
    }

    static String text(View<?> view, String id) {
        return ((Span) UiComponentUtils.findComponent(view, id).orElseThrow()).getText();
    }

    @ParameterizedTest
    @CsvSource({"default,DIALOG", "default,NAVIGATION", "custom,DIALOG", "custom,NAVIGATION",
            "input-dialog,DIALOG", "input-dialog,NAVIGATION"})
    void opensBuiltInFormsByTypeAndMode(String type, String openMode) {
        String key = "p" + type.replace("-", "") + openMode;
        ProcessDefinition definition = deployProcess(key,
                "<flowable:formData type=\"%s\" openMode=\"%s\"/>".formatted(type, openMode));
        ProcessFormViews processFormViews = bean(ProcessFormViews.class);
        View<?> origin = bean(Views.class).create(TestViews.OriginView.class);

        processFormViews.openStartProcessForm(definition, origin);
        View<?> startForm = shownView(openMode);
        processFormViews.openTaskProcessForm(startAndGetTask(definition), origin);
        View<?> taskForm = shownView(openMode);

        boolean input = "input-dialog".equals(type);
        assertThat(startForm).isInstanceOf(input ? InputDialogStartProcessForm.class : DefaultStartProcessForm.class);
        assertThat(text(startForm, "processNameLabel")).isEqualTo("Process " + key);
        assertThat(taskForm).isInstanceOf(input ? InputDialogTaskProcessForm.class : DefaultTaskProcessForm.class);
        assertThat(text(taskForm, "taskNameLabel")).isEqualTo("Review " + key);
    }

    @ParameterizedTest
    @CsvSource({"DIALOG", "NAVIGATION"})
    void jmixScreenFormGetsVariablesParamsAndContext(String openMode) {
        ProcessDefinition definition = deployProcess("screen" + openMode, """
                <flowable:formData type="jmix-screen" screenId="test_ScreenForm" openMode="%s">
                  <flowable:formParam name="greeting" value="Hello"/>
                </flowable:formData>""".formatted(openMode));
        Task task = startAndGetTask(definition);

        bean(ProcessFormViews.class).openTaskProcessForm(task, null);

        TestViews.ScreenForm form = (TestViews.ScreenForm) shownView(openMode);
        assertThat(form.customer).isEqualTo("ACME");
        assertThat(form.greetingParam).isEqualTo("Hello");
        assertThat(form.context.getTask().getId()).isEqualTo(task.getId());
    }

    @Test
    void unknownFormTypeIsRejected() {
        ProcessDefinition definition = deployProcess("unknownType", "<flowable:formData type=\"no-such-type\"/>");

        assertThatThrownBy(() -> bean(ProcessFormViews.class).openStartProcessForm(definition, null))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void defaultStartFormStartsProcess() {
        ProcessDefinition definition = deployProcess("startFromForm", "");
        bean(ProcessFormViews.class).openStartProcessForm(definition, null);
        DefaultStartProcessForm form = (DefaultStartProcessForm) shownView("DIALOG");

        ((Button) UiComponentUtils.findComponent(form, "startProcessBtn").orElseThrow()).click();

        assertThat(bean(RuntimeService.class).createProcessInstanceQuery().processDefinitionId(definition.getId()).count())
                .isEqualTo(1);
        assertThat(TestViews.openViews()).doesNotContain(form);
    }

    @Test
    void taskFormOutcomeButtonCompletesTaskWithOutcome() {
        ProcessDefinition definition = deployProcess("outcomeFromForm", """
                <flowable:formData type="default"><flowable:formOutcome id="approve"/>
                <flowable:formOutcome id="reject"/></flowable:formData>""");
        Task task = startAndGetTask(definition);
        bean(ProcessFormViews.class).openTaskProcessForm(task, null);
        View<?> form = shownView("DIALOG");

        ((Button) UiComponentUtils.findComponent(form, "rejectBtn").orElseThrow()).click();

        assertThat(bean(TaskService.class).createTaskQuery().taskId(task.getId()).count()).isZero();
        assertThat(bean(HistoryService.class).createHistoricVariableInstanceQuery()
                .processInstanceId(task.getProcessInstanceId()).variableName("task_result").singleResult().getValue())
                .extracting("outcomes").asList().singleElement().extracting("outcomeId").isEqualTo("reject");
    }

    @Test
    void inputDialogStartFormPassesOutputVariables() {
        ProcessDefinition definition = deployProcess("inputStart", """
                <flowable:formData type="input-dialog">
                  <flowable:outputVariable name="amount" type="java.lang.Long"/>
                  <flowable:outputVariable name="dueDate" type="java.util.Date"/>
                  <flowable:outputVariable name="price" type="java.math.BigDecimal"/>
                </flowable:formData>""");
        bean(ProcessFormViews.class).openStartProcessForm(definition, null);
        View<?> form = shownView("DIALOG");

        ((TypedTextField<?>) UiComponentUtils.findComponent(form, "amount").orElseThrow()).setValue("42");
        ((TypedTextField<?>) UiComponentUtils.findComponent(form, "dueDate").orElseThrow()).setValue("2031-06-30");
        ((TypedTextField<?>) UiComponentUtils.findComponent(form, "price").orElseThrow()).setValue("19.90");
        ((Button) UiComponentUtils.findComponent(form, "startProcessBtn").orElseThrow()).click();

        String instanceId = bean(RuntimeService.class).createProcessInstanceQuery()
                .processDefinitionId(definition.getId()).singleResult().getId();
        assertThat(bean(RuntimeService.class).getVariables(instanceId)).containsExactlyInAnyOrderEntriesOf(Map.of(
                "amount", 42L, "dueDate", new GregorianCalendar(2031, Calendar.JUNE, 30).getTime(), "price", new BigDecimal("19.90")));
    }

    @Test
    void listsProcessFormDefinitionsOfAnnotatedViews() {
        List<FormData> definitions = bean(ProcessFormViews.class).getProcessFormDefinitions();

        FormData screenForm = definitions.stream().filter(f -> "test_ScreenForm".equals(f.getScreenId()))
                .findFirst().orElseThrow();
        assertThat(screenForm.getFormParams()).extracting("name").containsExactly("greeting");
        assertThat(screenForm.getOutcomes()).singleElement().satisfies(outcome -> {
            assertThat(outcome.getId()).isEqualTo("approve");
            assertThat(outcome.getOutputVariables()).extracting("name", "type").containsExactly(
                    org.assertj.core.groups.Tuple.tuple("comment", String.class));
        });
        assertThat(screenForm.getOutputVariables()).extracting("name").containsExactly("score");
        assertThat(definitions).extracting(FormData::getScreenId).isSorted();
    }
}
