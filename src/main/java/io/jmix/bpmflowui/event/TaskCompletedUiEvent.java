package io.jmix.bpmflowui.event;

import org.flowable.task.api.Task;
import org.springframework.context.ApplicationEvent;

/**
 * Published to the UI after a task has been completed.
 */
public class TaskCompletedUiEvent extends ApplicationEvent {

    protected final Task task;

    public TaskCompletedUiEvent(Object source, Task task) {
        // The source must not be null: EventObject rejects it.
        super(source);
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
