package io.jmix.bpmflowui.view.inputdialogform;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.Route;

import io.jmix.bpm.data.form.FormData;
import io.jmix.bpm.processform.ProcessFormDataExtractor;
import io.jmix.bpmflowui.processform.ProcessStarting;
import io.jmix.bpmflowui.view.defaultstartform.DefaultStartProcessForm;
import io.jmix.flowui.view.DefaultMainViewParent;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import org.flowable.engine.repository.ProcessDefinition;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Start form of type "input-dialog": the default start form plus one input field per output
 * variable of the form data, whose values become process variables.
 */
@Route(value = "bpm/inputdialogstartprocessform", layout = DefaultMainViewParent.class)
@ViewController("bpm_InputDialogStartProcessForm")
@ViewDescriptor("input-dialog-start-process-form.xml")
public class InputDialogStartProcessForm extends DefaultStartProcessForm {

    @Autowired
    protected ProcessFormDataExtractor processFormDataExtractor;
    @Autowired
    protected OutputVariableFields outputVariableFields;
    @ViewComponent
    protected VerticalLayout outputVariablesBox;

    @Override
    public void setProcessDefinition(ProcessDefinition processDefinition) {
        // Called first so the process name is set before the fields are built.
        super.setProcessDefinition(processDefinition);
        // Looked up by definition id. Null form data gives no fields, because createFields still
        // clears the box.
        FormData formData = processFormDataExtractor.getStartFormData(processDefinition.getId());
        outputVariableFields.createFields(outputVariablesBox, formData != null ? formData.getOutputVariables() : null);
    }

    @Override
    protected void addProcessVariables(ProcessStarting processStarting) {
        // Values are keyed by field id, which is the variable name. Fields left empty are added as
        // well, with their empty value.
        outputVariableFields.getValues(outputVariablesBox).forEach(processStarting::addProcessVariable);
    }
}
