package io.jmix.bpmflowui.processform.viewcreator;

import io.jmix.bpm.data.form.FormData;
import io.jmix.flowui.view.DialogWindow;
import io.jmix.flowui.view.View;

import javax.annotation.Nullable;

import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.task.api.Task;

/**
 * A component that builds a View to display on form data.
 */
public interface ProcessFormViewCreator {

    /**
     * @return form type which is supported by this creator
     */
    String isApplicableFor();

    /**
     * Create a view for start process form
     *
     * @return built dialog window, or null if the view is opened by navigation
     */
    @Nullable
    DialogWindow<?> createStartProcessView(CreationContext creationContext);

    /**
     * Create a view for user task process form
     *
     * @return built dialog window, or null if the view is opened by navigation
     */
    @Nullable
    DialogWindow<?> createUserTaskView(CreationContext creationContext);

    /**
     * Holds the inputs for building a view. Only one of processDefinition and task is set,
     * depending on the constructor used. The other one stays null.
     */
    class CreationContext {

        protected ProcessDefinition processDefinition;
        protected Task task;
        protected FormData formData;
        protected View origin;

        /**
         * Context for a start process form. The task is left null.
         */
        public CreationContext(ProcessDefinition processDefinition, @Nullable FormData formData, View origin) {
            this.processDefinition = processDefinition;
            this.formData = formData;
            this.origin = origin;
        }

        /**
         * Context for a user task form. The process definition is left null.
         */
        public CreationContext(Task task, @Nullable FormData formData, View origin) {
            this.task = task;
            this.formData = formData;
            this.origin = origin;
        }

        public ProcessDefinition getProcessDefinition() {
            return processDefinition;
        }

        public Task getTask() {
            return task;
        }

        /**
         * Can be null. Some creators then fall back to opening a dialog, and others throw.
         */
        @Nullable
        public FormData getFormData() {
            return formData;
        }

        /**
         * The view that a dialog opens from. It is not used when the form opens by navigation.
         */
        public View getOrigin() {
            return origin;
        }
    }
}
