/*
 * Edits which bpmn:Error an error event refers to. setModeler fills the errorLookup combo box with
 * error definitions parsed from the modeler's BPMN XML, and setParentElement binds the parent's
 * error-ref model to errorRefModelDc. Picking an error sends an update command to the modeler.
 * Picking the sentinel option instead opens a dialog for a new definition, whose close handler
 * either registers and selects the new error or restores the earlier choice.
 */
package io.jmix.bpmflowui.view.modeler.properties.errorref;

import io.jmix.bpmflowui.model.ErrorDefinitionModel;
import io.jmix.bpmflowui.model.ErrorRefModel;
import io.jmix.bpmflowui.model.HasErrorRefModel;
import io.jmix.bpmflowui.parser.BpmnXmlParser;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.BpmnModeler;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateRootElementCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.UpdateEventDefinitionCmd;
import io.jmix.bpmflowui.view.modeler.properties.errordefinition.ErrorDefinitionEdit;
import io.jmix.core.MetadataTools;
import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.component.combobox.JmixComboBox;
import io.jmix.flowui.kit.component.ComponentUtils;
import io.jmix.flowui.model.DataContext;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.DialogWindow;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.MessageBundle;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.StandardOutcome;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@ViewController("bpm_ErrorRefPropertiesFragment")
@ViewDescriptor("error-ref-properties-fragment.xml")
@EditedEntityContainer("errorRefModelDc")
public class ErrorRefPropertiesFragment extends StandardDetailView<ErrorRefModel> {

    /**
     * Sentinel option value: choosing it opens the create dialog instead of being sent to the
     * modeler as an errorRef.
     */
    protected static final String CREATE_NEW_DEFINITION_ID = "__createNewDefinition";

    @Autowired
    protected BpmnXmlParser bpmnXmlParser;
    @Autowired
    protected MetadataTools metadataTools;
    @Autowired
    protected DialogWindows dialogWindows;
    @Autowired
    protected MessageBundle messageBundle;

    @ViewComponent
    protected DataContext dataContext;
    @ViewComponent
    protected InstanceContainer<ErrorRefModel> errorRefModelDc;
    @ViewComponent
    protected JmixComboBox<String> errorLookup;

    protected HasErrorRefModel parentElement;
    protected BpmnModeler modeler;
    /**
     * The errorRef held just before the sentinel was chosen, put back if the create dialog closes
     * without saving.
     */
    protected String errorRefBeforeCreateNew;

    public void setParentElement(HasErrorRefModel parentElement) {
        this.parentElement = parentElement;
        // Binds errorRefModelDc to the parent's error-ref model, so property changes on it reach
        // the listener below.
        this.errorRefModelDc.setItem(parentElement.getErrorRefModel());
    }

    public void setModeler(BpmnModeler modeler) {
        this.modeler = modeler;
        initErrorLookup();
    }

    @Subscribe(id = "errorRefModelDc", target = Target.DATA_CONTAINER)
    public void onErrorRefModelDcItemPropertyChange(InstanceContainer.ItemPropertyChangeEvent<ErrorRefModel> event) {
        if ("errorRef".equals(event.getProperty())) {
            String value = (String) event.getValue();
            if (CREATE_NEW_DEFINITION_ID.equals(value)) {
                // The container now holds the sentinel, so the previous value is saved here;
                // switching from error A to the create option stores A.
                errorRefBeforeCreateNew = (String) event.getPrevValue();
                showNewErrorDefinitionEditor();
            } else {
                // Passes the parent's business id, the event-definition and referenced element
                // types, the chosen id and the attribute name to the modeler as one command.
                modeler.updateEventDefinition(new UpdateEventDefinitionCmd(
                        parentElement.getBusinessId(), "bpmn:ErrorEventDefinition",
                        "bpmn:Error", value, "errorRef"));
            }
        }
    }

    protected void showNewErrorDefinitionEditor() {
        // The dialog starts with a new entity and uses this view's data context as its parent; the
        // result comes back only through the after-close handler.
        dialogWindows.detail(this, ErrorDefinitionModel.class)
                .newEntity()
                .withViewClass(ErrorDefinitionEdit.class)
                .withParentDataContext(dataContext)
                .withAfterCloseListener(this::errorDefinitionAfterCloseHandler)
                .open();
    }

    /**
     * On SAVE, registers the new error as a bpmn:Error root element and selects it. Any other close
     * creates nothing and puts back the error the event referred to, without a change event.
     */
    protected void errorDefinitionAfterCloseHandler(DialogWindow.AfterCloseEvent<ErrorDefinitionEdit> event) {
        if (!event.closedWith(StandardOutcome.SAVE)) {
            // Muting keeps the restore from firing the property listener, which would otherwise
            // send an update command for the old value.
            errorRefModelDc.mute();
            errorLookup.setValue(errorRefBeforeCreateNew);
            errorRefModelDc.unmute();
            return;
        }
        ErrorDefinitionEdit sourceView = event.getView();
        ErrorDefinitionModel newErrorDefinition = sourceView.getEditedEntity();

        Map<String, Object> properties = new HashMap<>();
        // The new error's business id becomes its BPMN id, which is also the value selected as
        // errorRef at the end.
        properties.put("id", newErrorDefinition.getBusinessId());
        properties.put("name", newErrorDefinition.getName());
        properties.put("errorCode", newErrorDefinition.getErrorCode());

        modeler.createOrUpdateRootElement(new CreateOrUpdateRootElementCmd(
                newErrorDefinition.getBusinessId(), "bpmn:Error", properties));

        // Refresh list of options in combo-box: existing options keep their labels and order.
        Map<String, String> optionsMap = new LinkedHashMap<>();
        errorLookup.getListDataView().getItems()
                .forEach(id -> optionsMap.put(id, errorLookup.getItemLabelGenerator().apply(id)));
        // The sentinel is removed and added again so the create option stays last.
        optionsMap.remove(CREATE_NEW_DEFINITION_ID);

        // Appended after the existing options, not sorted in; options A, B, create become A, B,
        // new error, create.
        optionsMap.put(newErrorDefinition.getBusinessId(),
                metadataTools.getInstanceName(newErrorDefinition));
        optionsMap.put(CREATE_NEW_DEFINITION_ID, messageBundle.getMessage("createNew"));

        ComponentUtils.setItemsMap(errorLookup, optionsMap);
        // Selecting the new id fires the property listener, which sends the errorRef update to the
        // modeler.
        errorLookup.setValue(newErrorDefinition.getBusinessId());
    }

    protected void initErrorLookup() {
        // Options are read from the modeler's current XML each time the modeler is set, so errors
        // already in the diagram are listed.
        List<ErrorDefinitionModel> errorDefinitions = bpmnXmlParser.getErrorDefinitions(modeler.getBpmnXml());

        errorDefinitions.sort(Comparator.comparing(o -> metadataTools.getInstanceName(o)));

        Map<String, String> optionsMap = new LinkedHashMap<>();
        for (ErrorDefinitionModel errorDefinition : errorDefinitions) {
            optionsMap.put(errorDefinition.getBusinessId(), metadataTools.getInstanceName(errorDefinition));
        }
        // Added after the sorted errors so the create option sits at the end.
        optionsMap.put(CREATE_NEW_DEFINITION_ID, messageBundle.getMessage("createNew"));

        ComponentUtils.setItemsMap(errorLookup, optionsMap);
    }
}
