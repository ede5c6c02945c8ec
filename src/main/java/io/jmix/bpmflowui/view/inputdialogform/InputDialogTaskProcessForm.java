package io.jmix.bpmflowui.view.inputdialogform;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.Route;

import io.jmix.bpmflowui.processform.TaskCompletion;
import io.jmix.bpmflowui.view.defaulttaskform.DefaultTaskProcessForm;
import io.jmix.flowui.view.DefaultMainViewParent;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Task form of type "input-dialog": the default task form plus one input field per output
 * variable of the form data, whose values become process variables.
 */
@Route(value = "bpm/inputdialogtaskprocessform", layout = DefaultMainViewParent.class)
@ViewController("bpm_InputDialogTaskProcessForm")
@ViewDescriptor("input-dialog-task-process-form.xml")
public class InputDialogTaskProcessForm extends DefaultTaskProcessForm {

    @Autowired
    protected OutputVariableFields outputVariableFields;
    @ViewComponent
    protected VerticalLayout outputVariablesBox;

    @Override
    protected void initFormData() {
        // Called by setTask after formData is loaded and before the outcome buttons are built.
        // Null form data leaves the box empty.
        outputVariableFields.createFields(outputVariablesBox, formData != null ? formData.getOutputVariables() : null);
    }

    @Override
    protected void addProcessVariables(TaskCompletion taskCompletion, @Nullable String outcome) {
        // The outcome is ignored, so every button sends the same variables.
        outputVariableFields.getValues(outputVariablesBox).forEach(taskCompletion::addProcessVariable);
    }
}
