package io.jmix.bpmflowui.processform;

import io.jmix.bpm.data.form.FormData;
import io.jmix.flowui.view.DialogWindow;
import io.jmix.flowui.view.View;

import java.util.List;
import java.util.function.Consumer;

import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.task.api.Task;

/**
 * Opens the start and task forms that the form data of a BPMN model asks for.
 */
public interface ProcessFormViews {

    void openStartProcessForm(ProcessDefinition processDefinition, View origin);

    /**
     * Same as the two-argument form, plus a callback that is given the DialogWindow for the form.
     */
    void openStartProcessForm(ProcessDefinition processDefinition, View origin, Consumer<DialogWindow<?>> dialogCustomizer);

    void openTaskProcessForm(Task task, View origin);

    void openTaskProcessForm(Task task, View origin, Consumer<DialogWindow<?>> dialogCustomizer);

    /**
     * Form data of the views annotated with {@link io.jmix.bpmflowui.processform.annotation.ProcessForm}.
     */
    List<FormData> getProcessFormDefinitions();
}
