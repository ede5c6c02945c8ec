package io.jmix.bpmflowui.processform;

import org.flowable.task.api.Task;

/**
 * Claims a task for the current effective user.
 */
public interface TaskClaiming {

    /**
     * Must be called before claim(), which reads the task without a null check.
     */
    void withTask(Task task);

    void claim();
}
