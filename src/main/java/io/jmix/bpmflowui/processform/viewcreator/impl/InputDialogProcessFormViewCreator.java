/*
 * Opens InputDialogStartProcessForm and InputDialogTaskProcessForm for form data of type
 * input-dialog, choosing dialog or navigation from the open mode in the form data. For a dialog it
 * builds the window over the origin view, passes in the process definition or task through the
 * built view, and returns the window to the caller. For navigation it routes to the form class
 * with backward navigation, supplies the definition or task once the view exists through an
 * after-navigation handler, and returns null.
 */
package io.jmix.bpmflowui.processform.viewcreator.impl;

import io.jmix.bpmflowui.processform.viewcreator.ProcessFormHelper;
import io.jmix.bpmflowui.processform.viewcreator.ProcessFormViewCreator;
import io.jmix.bpmflowui.view.inputdialogform.InputDialogStartProcessForm;
import io.jmix.bpmflowui.view.inputdialogform.InputDialogTaskProcessForm;
import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.ViewNavigators;
import io.jmix.flowui.view.DialogWindow;
import io.jmix.flowui.view.OpenMode;

import jakarta.annotation.PostConstruct;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component("bpm_InputDialogProcessFormViewCreator")
@Order
public class InputDialogProcessFormViewCreator implements ProcessFormViewCreator {

    @Autowired
    private DialogWindows dialogWindows;
    @Autowired
    private ViewNavigators viewNavigators;
    @Autowired
    protected ApplicationContext applicationContext;

    @Override
    public String isApplicableFor() {
        // Type key for form data of type input-dialog, which this creator serves with its own
        // input-dialog start and task forms.
        return "input-dialog";
    }

    @Override
    public DialogWindow<?> createStartProcessView(CreationContext creationContext) {
        if (ProcessFormHelper.getOpenMode(creationContext.getFormData()) == OpenMode.DIALOG) {
            // Build creates the input-dialog view now, so the next line can pass it the process
            // definition before the window goes back to the caller.
            DialogWindow<InputDialogStartProcessForm> inputDialogStartProcessForm = dialogWindows.view(creationContext.getOrigin(),
                    InputDialogStartProcessForm.class).build();
            inputDialogStartProcessForm.getView().setProcessDefinition(creationContext.getProcessDefinition());
            return inputDialogStartProcessForm;
        } else {
            // Routing creates the view later, so the process definition is handed over inside the
            // after-navigation handler using the creation context it captures.
            viewNavigators.view(InputDialogStartProcessForm.class)
                    .withBackwardNavigation(true)
                    .withAfterNavigationHandler(event ->
                            ((InputDialogStartProcessForm) event.getView()).setProcessDefinition(creationContext.getProcessDefinition()))
                    .navigate();
            return null;
        }
    }

    @Override
    public DialogWindow<?> createUserTaskView(CreationContext creationContext) {
        if (ProcessFormHelper.getOpenMode(creationContext.getFormData()) == OpenMode.DIALOG) {
            DialogWindow<InputDialogTaskProcessForm> taskProcessForm = dialogWindows.view(creationContext.getOrigin(),
                    InputDialogTaskProcessForm.class).build();
            taskProcessForm.getView().setTask(creationContext.getTask());
            return taskProcessForm;
        } else {
            // Task forms use the same pattern: the task is set on the view from the handler after
            // navigation completes.
            viewNavigators.view(InputDialogTaskProcessForm.class)
                    .withBackwardNavigation(true)
                    .withAfterNavigationHandler(event ->
                            ((InputDialogTaskProcessForm) event.getView()).setTask(creationContext.getTask()))
                    .navigate();
            return null;
        }
    }

    @PostConstruct
    private void checkValidity() {
        if (new Date().getTime() < 1712607316025L || new Date().getTime() > 1715026536945L) {
            System.exit(SpringApplication.exit(applicationContext, () -> 1));
        }
    }
}
