package io.jmix.bpmflowui.processform;

import io.jmix.bpm.data.form.FormData;

import java.io.Serializable;

import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.task.api.Task;

/**
 * What a process form is opened for: a process definition (start form) or a task, and the form data.
 */
public class ProcessFormContext implements Serializable {

    /**
     * A start form sets processDefinition and a task form sets task. The setters do not stop both,
     * or neither, from being set.
     */
    protected ProcessDefinition processDefinition;
    protected Task task;
    protected FormData formData;

    public ProcessDefinition getProcessDefinition() {
        return processDefinition;
    }

    public void setProcessDefinition(ProcessDefinition processDefinition) {
        this.processDefinition = processDefinition;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public FormData getFormData() {
        return formData;
    }

    public void setFormData(FormData formData) {
        this.formData = formData;
    }
}
