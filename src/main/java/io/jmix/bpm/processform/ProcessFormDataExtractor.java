package io.jmix.bpm.processform;

import io.jmix.bpm.data.form.FormData;
import io.jmix.bpm.data.form.FormOutcome;
import io.jmix.bpm.data.form.FormOutputVariable;
import io.jmix.bpm.data.form.FormParam;
import io.jmix.bpm.data.form.FormParamValueSource;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.TaskService;
import org.flowable.task.api.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Reads the form data of a start event or user task from the deployed BPMN model: the
 * {@code formData} extension element (Flowable namespace), with its {@code formParam},
 * {@code formOutcome} and {@code outputVariable} children.
 */
@Component("bpm_ProcessFormDataExtractor")
public class ProcessFormDataExtractor {

    @Autowired
    protected RepositoryService repositoryService;
    @Autowired
    protected TaskService taskService;

    /**
     * Uses the none start event of the definition's process.
     */
    @Nullable
    public FormData getStartFormData(String processDefinitionId) {
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
        // A process definition's key equals the id of its process in the BPMN model, so the key
        // finds the process.
        String processKey = repositoryService.getProcessDefinition(processDefinitionId).getKey();
        // Only none start events, those without event definitions, qualify, and the first one
        // found is used. No such event gives null, and so does one without formData.
        return bpmnModel.getProcessById(processKey).findFlowElementsOfType(StartEvent.class, false).stream()
                .filter(startEvent -> startEvent.getEventDefinitions().isEmpty())
                .findFirst()
                .map(this::extractFormData)
                .orElse(null);
    }

    @Nullable
    public FormData getTaskFormData(String taskId) {
        // The task's definition key is the id of its user task element in the model.
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        BpmnModel bpmnModel = repositoryService.getBpmnModel(task.getProcessDefinitionId());
        return extractFormData(bpmnModel.getFlowElement(task.getTaskDefinitionKey()));
    }

    @Nullable
    protected FormData extractFormData(BaseElement element) {
        // Only the first formData element counts. An element with none gives null.
        ExtensionElement formDataElement = getFirst(element.getExtensionElements().get("formData"));
        if (formDataElement == null) {
            return null;
        }
        FormData formData = new FormData();
        // Attributes are read without a namespace.
        formData.setType(formDataElement.getAttributeValue(null, "type"));
        formData.setScreenId(formDataElement.getAttributeValue(null, "screenId"));
        formData.setOpenMode(formDataElement.getAttributeValue(null, "openMode"));

        for (ExtensionElement paramElement : getChildren(formDataElement, "formParam")) {
            FormParam formParam = new FormParam();
            formParam.setName(paramElement.getAttributeValue(null, "name"));
            formParam.setValue(paramElement.getAttributeValue(null, "value"));
            // Only the exact string "processVariable" selects PROCESS_VARIABLE. A missing or
            // different value falls back to DIRECT_VALUE.
            formParam.setValueSource("processVariable".equals(paramElement.getAttributeValue(null, "valueSource"))
                    ? FormParamValueSource.PROCESS_VARIABLE
                    : FormParamValueSource.DIRECT_VALUE);
            formData.getFormParams().add(formParam);
        }
        for (ExtensionElement outcomeElement : getChildren(formDataElement, "formOutcome")) {
            FormOutcome formOutcome = new FormOutcome();
            formOutcome.setId(outcomeElement.getAttributeValue(null, "id"));
            // Variables of an outcome point back to it, which tells them apart from form-level
            // ones.
            addOutputVariables(outcomeElement, formOutcome.getOutputVariables(), formOutcome);
            formData.getOutcomes().add(formOutcome);
        }
        // Form-level variables come from outputVariable children of formData itself and get a null
        // outcome.
        addOutputVariables(formDataElement, formData.getOutputVariables(), null);
        return formData;
    }

    protected void addOutputVariables(ExtensionElement parent, List<FormOutputVariable> target,
                                      @Nullable FormOutcome outcome) {
        for (ExtensionElement variableElement : getChildren(parent, "outputVariable")) {
            FormOutputVariable outputVariable = new FormOutputVariable();
            outputVariable.setName(variableElement.getAttributeValue(null, "name"));
            String type = variableElement.getAttributeValue(null, "type");
            if (type != null) {
                // Resolved with the default class loader. A name that cannot be found throws
                // IllegalArgumentException.
                outputVariable.setType(ClassUtils.resolveClassName(type, null));
            }
            outputVariable.setOutcome(outcome);
            target.add(outputVariable);
        }
    }

    protected List<ExtensionElement> getChildren(ExtensionElement parent, String name) {
        // A missing child list becomes an empty one, so callers can loop without null checks.
        List<ExtensionElement> children = parent.getChildElements().get(name);
        return children != null ? children : Collections.emptyList();
    }

    @Nullable
    protected ExtensionElement getFirst(@Nullable List<ExtensionElement> elements) {
        return elements == null || elements.isEmpty() ? null : elements.get(0);
    }
}
