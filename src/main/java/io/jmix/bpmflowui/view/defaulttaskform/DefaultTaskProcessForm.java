package io.jmix.bpmflowui.view.defaulttaskform;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.router.Route;

import io.jmix.bpm.data.form.FormData;
import io.jmix.bpm.data.form.FormOutcome;
import io.jmix.bpm.processform.ProcessFormDataExtractor;
import io.jmix.bpmflowui.processform.TaskCompletion;
import io.jmix.flowui.kit.component.button.JmixButton;
import io.jmix.flowui.view.DefaultMainViewParent;
import io.jmix.flowui.view.MessageBundle;
import io.jmix.flowui.view.StandardOutcome;
import io.jmix.flowui.view.StandardView;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.List;

import javax.annotation.Nullable;

import org.flowable.task.api.Task;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Task form of a task without its own form: shows the task name and one button per outcome of the
 * task's form data, or a Complete button when it has none.
 */
@Route(value = "bpm/defaulttaskprocessform", layout = DefaultMainViewParent.class)
@ViewController("bpm_DefaultTaskProcessForm")
@ViewDescriptor("default-task-process-form.xml")
public class DefaultTaskProcessForm extends StandardView {

    @Autowired
    protected ObjectProvider<TaskCompletion> taskCompletionProvider;
    @Autowired
    protected ProcessFormDataExtractor processFormDataExtractor;
    @Autowired
    protected MessageBundle messageBundle;
    @ViewComponent
    protected Span taskNameLabel;
    @ViewComponent
    protected HorizontalLayout outcomesPanel;

    protected Task task;
    protected FormData formData;

    public void setTask(Task task) {
        this.task = task;
        taskNameLabel.setText(task.getName());
        // The form data may be null, which is treated as having no outcomes.
        formData = processFormDataExtractor.getTaskFormData(task.getId());
        // Runs after formData is set and before the buttons are built, so subclasses can read
        // formData here.
        initFormData();
        List<FormOutcome> outcomes = formData != null ? formData.getOutcomes() : List.of();
        // Cleared so that calling setTask again does not duplicate the buttons.
        outcomesPanel.removeAll();
        if (outcomes.isEmpty()) {
            // With no outcomes, a single button completes the task with a null outcome.
            outcomesPanel.add(createOutcomeButton(null, messageBundle.getMessage("completeTask")));
        }
        // The outcome id serves as both the button text and the outcome sent on completion.
        outcomes.forEach(outcome -> outcomesPanel.add(createOutcomeButton(outcome.getId(), outcome.getId())));
    }

    protected void initFormData() {
    }

    protected JmixButton createOutcomeButton(@Nullable String outcome, String text) {
        JmixButton button = new JmixButton();
        // For example, outcome "approve" gives the id "approveBtn"; the null outcome gives
        // "completeBtn".
        button.setId(outcome != null ? outcome + "Btn" : "completeBtn");
        button.setText(text);
        // Each button captures its own outcome.
        button.addClickListener(event -> completeTask(outcome));
        return button;
    }

    protected void completeTask(@Nullable String outcome) {
        TaskCompletion taskCompletion = taskCompletionProvider.getObject()
                .withTask(task)
                .withOutcome(outcome)
                .withOrigin(this)
                .saveInjectedProcessVariables();
        // The outcome is passed so that subclasses can add different variables for each button.
        addProcessVariables(taskCompletion, outcome);
        taskCompletion.complete();
        // Closed only after complete() returns.
        close(StandardOutcome.CLOSE);
    }

    protected void addProcessVariables(TaskCompletion taskCompletion, @Nullable String outcome) {
    }
}
