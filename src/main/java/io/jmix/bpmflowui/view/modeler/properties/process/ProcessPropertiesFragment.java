/*
 * Shows and edits the properties of a BPMN process element in the modeler's properties panel, and
 * writes each change back to the modeler as a command. setProcessModel merges the edited
 * ProcessModel into the fragment's data context and fills the signal, message and error definition
 * grids from the modeler's BPMN XML. Container listeners then turn property changes and added or
 * removed items into modeler commands. Detail dialogs and their after-close handlers cover edits
 * to existing items and to the candidate starter settings. participantId decides whether commands
 * target the process by its own id or the processRef of a pool participant.
 */
package io.jmix.bpmflowui.view.modeler.properties.process;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.data.renderer.TextRenderer;

import io.jmix.bpmflowui.model.AssignmentDetailsModel;
import io.jmix.bpmflowui.model.CandidateGroupsSource;
import io.jmix.bpmflowui.model.CandidateUsersSource;
import io.jmix.bpmflowui.model.ErrorDefinitionModel;
import io.jmix.bpmflowui.model.EventListenerModel;
import io.jmix.bpmflowui.model.MessageDefinitionModel;
import io.jmix.bpmflowui.model.ProcessModel;
import io.jmix.bpmflowui.model.SignalDefinitionModel;
import io.jmix.bpmflowui.model.SignalDefinitionScope;
import io.jmix.bpmflowui.parser.BpmnXmlParser;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateExtensionElementCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateNestedObjectCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateRootElementCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.RemoveExtensionElementsCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.RemoveRootElementCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.UpdateElementPropertiesCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.UpdateProcessDocumentationCmd;
import io.jmix.bpmflowui.util.ModelerPropsPanelUiHelper;
import io.jmix.bpmflowui.view.modeler.properties.AbstractElementPropertiesComponent;
import io.jmix.bpmflowui.view.modeler.properties.candidategroup.CandidateGroupsEditView;
import io.jmix.bpmflowui.view.modeler.properties.candidateusers.CandidateUsersEditView;
import io.jmix.bpmflowui.view.modeler.properties.errordefinition.ErrorDefinitionEdit;
import io.jmix.bpmflowui.view.modeler.properties.messagedefinition.MessageDefinitionEdit;
import io.jmix.bpmflowui.view.modeler.properties.signaldefinition.SignalDefinitionEdit;
import io.jmix.core.MessageTools;
import io.jmix.core.Messages;
import io.jmix.core.Metadata;
import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.component.UiComponentUtils;
import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.component.layout.ViewLayout;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.kit.action.ActionPerformedEvent;
import io.jmix.flowui.kit.component.button.JmixButton;
import io.jmix.flowui.model.CollectionChangeType;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.model.DataContext;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.DialogWindow;
import io.jmix.flowui.view.StandardOutcome;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

@ViewController("bpm_ProcessPropertiesFragment")
@ViewDescriptor("process-properties-fragment.xml")
public class ProcessPropertiesFragment extends AbstractElementPropertiesComponent<ProcessModel> {
    /**
     * Returned by the implementation column when a listener has neither a class name nor a
     * delegate expression, so the cell shows blank text.
     */
    private static final String EMPTY_STRING = "";
    /**
     * Used only by the property-change handler, which logs properties it has no command for.
     */
    private static final Logger log = LoggerFactory.getLogger(ProcessPropertiesFragment.class);

    /**
     * Reads the signal, message and error definitions out of the modeler's current BPMN XML each
     * time setProcessModel runs.
     */
    @Autowired
    protected BpmnXmlParser bpmnXmlParser;
    @Autowired
    protected DialogWindows dialogWindows;
    /**
     * Builds the candidate starter groups caption and moves event listener rows up or down.
     */
    @Autowired
    protected ModelerPropsPanelUiHelper modelerPropsPanelUiHelper;
    /**
     * Creates the AssignmentDetailsModel handed to the candidate groups and users dialogs.
     */
    @Autowired
    protected Metadata metadata;
    /**
     * Supplies the event listener grid's implementation column header.
     */
    @Autowired
    protected Messages messages;
    @Autowired
    protected MessageTools messageTools;
    /**
     * Holds the merged ProcessModel and is the parent data context of every detail dialog opened
     * here, so a saved dialog merges its entity back into this fragment's containers.
     */
    @ViewComponent
    protected DataContext dataContext;
    /**
     * Any change other than a refresh makes the fragment rewrite every event listener in the
     * modeler.
     */
    @ViewComponent
    protected CollectionContainer<EventListenerModel> eventListenersDc;
    /**
     * Loaded from the BPMN XML; added and removed items become create and remove commands for
     * bpmn:Signal root elements.
     */
    @ViewComponent
    protected CollectionContainer<SignalDefinitionModel> signalDefinitionsDc;
    /**
     * Loaded from the BPMN XML; added and removed items become create and remove commands for
     * bpmn:Message root elements.
     */
    @ViewComponent
    protected CollectionContainer<MessageDefinitionModel> messageDefinitionsDc;
    /**
     * Loaded from the BPMN XML; added and removed items become create and remove commands for
     * bpmn:Error root elements.
     */
    @ViewComponent
    protected CollectionContainer<ErrorDefinitionModel> errorDefinitionsDc;
    /**
     * Holds the edited process; its property-change events drive the updates to the modeler.
     */
    @ViewComponent
    protected InstanceContainer<ProcessModel> processDc;
    //candidate groups
    @ViewComponent
    protected TypedTextField<String> candidateStarterGroupsField;
    //candidate users
    @ViewComponent
    protected TypedTextField<String> candidateStarterUsersField;
    @ViewComponent
    protected DataGrid<EventListenerModel> eventListenersDataGrid;
    @ViewComponent
    protected DataGrid<SignalDefinitionModel> signalDefinitionsDataGrid;
    @ViewComponent
    protected DataGrid<MessageDefinitionModel> messageDefinitionsDataGrid;
    @ViewComponent
    protected DataGrid<ErrorDefinitionModel> errorDefinitionsDataGrid;
    /**
     * The twelve create, edit and remove buttons of the four grids have their text cleared before
     * the fragment is shown.
     */
    @ViewComponent
    private JmixButton errorDefCreateButton;
    @ViewComponent
    private JmixButton errorDefEditButton;
    @ViewComponent
    private JmixButton errorDefRemoveButton;
    @ViewComponent
    private JmixButton eventListenerCreateButton;
    @ViewComponent
    private JmixButton eventListenerEditButton;
    @ViewComponent
    private JmixButton eventListenerRemoveButton;
    @ViewComponent
    private JmixButton messageDefCreateButton;
    @ViewComponent
    private JmixButton messageDefEditButton;
    @ViewComponent
    private JmixButton messageDefRemoveButton;
    @ViewComponent
    private JmixButton signalDefEditButton;
    @ViewComponent
    private JmixButton signalDefRemoveButton;
    @ViewComponent
    private JmixButton signalDefCreateButton;

    /**
     * Null when the process is edited on its own; otherwise the id of the pool participant, and
     * commands then go to that participant's processRef.
     */
    protected String participantId;

    @Override
    public Class<ProcessModel> getInstanceClass() {
        return ProcessModel.class;
    }

    /**
     * Adds the computed implementation column once at init, before any listener data is shown.
     */
    @Subscribe
    protected void onInit(View.InitEvent event) {
        initEventListenerDataGridColumns();
    }

    /**
     * Runs before the fragment is shown, loading the entity set on the fragment and then clearing
     * the button captions.
     */
    @Subscribe
    protected void onModelElementSet(View.BeforeShowEvent event) {
        ProcessModel modelElement = getEditedEntity();

        setProcessModel(modelElement);

        removeButtonsText();
    }

    /**
     * Sets a null caption on each listed button so only its icon remains.
     */
    private void removeButtonsText() {
        List.of(errorDefCreateButton, errorDefEditButton, errorDefRemoveButton,
                eventListenerCreateButton, eventListenerEditButton, eventListenerRemoveButton,
                messageDefCreateButton, messageDefEditButton, messageDefRemoveButton,
                signalDefCreateButton, signalDefEditButton, signalDefRemoveButton)
                .forEach(jmixButton -> jmixButton.setText(null));
    }

    /**
     * Merging first makes processDc hold the instance tracked by dataContext; the dialogs opened
     * later use the same context as parent.
     */
    public void setProcessModel(ProcessModel processModel) {
        processModel = dataContext.merge(processModel);

        processDc.setItem(processModel);

        // The three definition lists are re-read from the BPMN XML on each call; their change
        // handlers act only on added and removed items, so filling them here sends nothing back to
        // the modeler.
        signalDefinitionsDc.setItems(bpmnXmlParser.getSignalDefinitions(modeler.getBpmnXml()));
        messageDefinitionsDc.setItems(bpmnXmlParser.getMessageDefinitions(modeler.getBpmnXml()));
        errorDefinitionsDc.setItems(bpmnXmlParser.getErrorDefinitions(modeler.getBpmnXml()));

        // The groups field shows a caption built from the value and its source, not the raw value;
        // the users field below shows the raw value.
        String groupValue = modelerPropsPanelUiHelper.generateCandidateGroupFieldCaption(
                processModel.getCandidateStarterGroupsValue(), processModel.getCandidateGroupsSource());
        // Both fields are filled through UiComponentUtils with the values read from the merged
        // model.
        UiComponentUtils.setValue(candidateStarterGroupsField, groupValue);
        UiComponentUtils.setValue(candidateStarterUsersField, processModel.getCandidateStarterUsersValue());
    }

    protected void initEventListenerDataGridColumns() {
        // The header text is looked up in the message bundle under the key "implementation" for
        // this class.
        String classNameHeader = messages.getMessage(getClass(), "implementation");

        // Shows the class name first and falls back to the delegate expression, the same order
        // used when writing listeners to the modeler.
        eventListenersDataGrid.addColumn(new TextRenderer<>(eventListenerModel -> {
            if (StringUtils.hasText(eventListenerModel.getClassName())) {
                return eventListenerModel.getClassName();
            } else if (StringUtils.hasText(eventListenerModel.getDelegateExpression())) {
                return eventListenerModel.getDelegateExpression();
            } else {
                return EMPTY_STRING;
            }
        }))
                .setHeader(classNameHeader);
    }

    /**
     * Must be set before the user edits anything, because every command built below checks it to
     * choose the process or the participant as target.
     */
    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    /**
     * Turns one changed ProcessModel property into one modeler command, choosing the process
     * itself or the participant's processRef by participantId.
     */
    @Subscribe(id = "processDc", target = Target.DATA_CONTAINER)
    protected void onProcessDcItemPropertyChange(InstanceContainer.ItemPropertyChangeEvent<ProcessModel> event) {
        String property = event.getProperty();
        Object value = event.getValue();

        // Read after the change, so in the businessId case this already holds the new id, which is
        // why that case uses the previous value instead.
        String businessId = processDc.getItem().getBusinessId();
        Map<String, Object> elementProperties = new HashMap<>();

        switch (property) {
            case "businessId":
                // The element in the modeler still carries the old id, so it is looked up by it:
                // renaming "process_1" to "orderProcess" sends a command for "process_1" with id
                // "orderProcess".
                String prevId = (String) event.getPrevValue();
                elementProperties.put("id", value);

                if (participantId == null) {
                    modeler.updateElementProperties(new UpdateElementPropertiesCmd(prevId, elementProperties));
                } else {
                    // With a participant the process is found through the participant's
                    // processRef, so the previous id is not needed.
                    modeler.createOrUpdateNestedObject(new CreateOrUpdateNestedObjectCmd(participantId,
                            "processRef", "bpmn:Process", elementProperties));
                }
                break;
            case "name":
            // These five properties fall through to one branch that writes the property under its
            // own name with the value unchanged.
            case "candidateStarterUsers":
            case "candidateStarterUsersValue":
            case "candidateStarterGroups":
            case "candidateStarterGroupsValue":
                elementProperties.put(property, value);
                if (participantId == null) {
                    modeler.updateElementProperties(new UpdateElementPropertiesCmd(businessId, elementProperties));
                } else {
                    modeler.createOrUpdateNestedObject(new CreateOrUpdateNestedObjectCmd(participantId,
                            "processRef", "bpmn:Process", elementProperties));
                }
                break;
            case "candidateGroupsSource":
                // The enum is written as its id, since the map carries plain values into the
                // modeler; the users source below is handled the same way.
                elementProperties.put(property, ((CandidateGroupsSource) value).getId());
                if (participantId == null) {
                    modeler.updateElementProperties(new UpdateElementPropertiesCmd(businessId, elementProperties));
                } else {
                    modeler.createOrUpdateNestedObject(new CreateOrUpdateNestedObjectCmd(participantId,
                            "processRef", "bpmn:Process", elementProperties));
                }
                break;
            case "candidateUsersSource":
                elementProperties.put(property, ((CandidateUsersSource) value).getId());
                if (participantId == null) {
                    modeler.updateElementProperties(new UpdateElementPropertiesCmd(businessId, elementProperties));
                } else {
                    modeler.createOrUpdateNestedObject(new CreateOrUpdateNestedObjectCmd(participantId,
                            "processRef", "bpmn:Process", elementProperties));
                }
                break;
            // Documentation goes through its own command, built for a process id or for a
            // participant id, rather than through the property map.
            case "documentation":
                if (participantId == null) {
                    modeler.updateProcessDocumentation(UpdateProcessDocumentationCmd.createForProcessId(businessId,
                            (String) value));
                } else {
                    modeler.updateProcessDocumentation(UpdateProcessDocumentationCmd.createForParticipantId(participantId,
                            (String) value));
                }
                break;
            default:
                // Any other property of ProcessModel changes only the model and is logged at debug
                // level.
                log.debug("Changing property {} cannot be handled", property);
        }
    }

    /**
     * Add, remove and reorder changes rewrite the whole listener list; refresh changes come from
     * loading and are skipped so they write nothing back.
     */
    @Subscribe(id = "eventListenersDc", target = Target.DATA_CONTAINER)
    protected void onEventListenersDcCollectionChange(CollectionContainer.CollectionChangeEvent<EventListenerModel> event) {
        if (event.getChangeType() != CollectionChangeType.REFRESH) {
            updateEventListenersInModeler();
        }
    }

    /**
     * Only ADD_ITEMS and REMOVE_ITEMS are handled, and only the first changed item of the event is
     * used; edits of an existing signal reach the modeler through
     * signalDefinitionAfterCloseHandler.
     */
    @Subscribe(id = "signalDefinitionsDc", target = Target.DATA_CONTAINER)
    protected void onSignalDefinitionsDcCollectionChange(CollectionContainer.CollectionChangeEvent<SignalDefinitionModel> e) {
        CollectionChangeType changeType = e.getChangeType();
        if (changeType == CollectionChangeType.ADD_ITEMS) {
            //new items
            SignalDefinitionModel affectedItem = e.getChanges().iterator().next();
            Map<String, Object> properties = new HashMap<>();
            properties.put("id", affectedItem.getBusinessId());
            properties.put("name", affectedItem.getName());
            // The scope is written as its enum id, so a signal created from this grid gets the id
            // of GLOBAL, the default set by the create action.
            properties.put("scope", affectedItem.getScope().getId());
            // The new signal is created as a root element, with the process id passed as the
            // command's first argument.
            modeler.createOrUpdateRootElement(new CreateOrUpdateRootElementCmd(
                    processDc.getItem().getBusinessId(),
                    "bpmn:Signal",
                    properties
            ));
        } else if (changeType == CollectionChangeType.REMOVE_ITEMS) {
            //deleted items
            SignalDefinitionModel affectedItem = e.getChanges().iterator().next();
            // A removed signal is deleted by its business id and element type alone, with no
            // process id.
            modeler.removeRootElement(new RemoveRootElementCmd(
                    affectedItem.getBusinessId(),
                    "bpmn:Signal"
            ));
        }
    }

    /**
     * Mirrors the signal handler for bpmn:Message root elements, writing only id and name.
     */
    @Subscribe(id = "messageDefinitionsDc", target = Target.DATA_CONTAINER)
    protected void onMessageDefinitionsDcCollectionChange(CollectionContainer.CollectionChangeEvent<MessageDefinitionModel> e) {
        CollectionChangeType changeType = e.getChangeType();
        if (changeType == CollectionChangeType.ADD_ITEMS) {
            //new items
            MessageDefinitionModel affectedItem = e.getChanges().iterator().next();
            Map<String, Object> properties = new HashMap<>();
            properties.put("id", affectedItem.getBusinessId());
            properties.put("name", affectedItem.getName());
            modeler.createOrUpdateRootElement(new CreateOrUpdateRootElementCmd(
                    processDc.getItem().getBusinessId(),
                    "bpmn:Message",
                    properties
            ));
        } else if (changeType == CollectionChangeType.REMOVE_ITEMS) {
            //deleted items
            MessageDefinitionModel affectedItem = e.getChanges().iterator().next();
            modeler.removeRootElement(new RemoveRootElementCmd(
                    affectedItem.getBusinessId(),
                    "bpmn:Message"
            ));
        }
    }

    /**
     * Mirrors the signal handler for bpmn:Error root elements, adding the error code to id and
     * name.
     */
    @Subscribe(id = "errorDefinitionsDc", target = Target.DATA_CONTAINER)
    public void onErrorDefinitionsDcCollectionChange(CollectionContainer.CollectionChangeEvent<ErrorDefinitionModel> event) {
        CollectionChangeType changeType = event.getChangeType();
        if (changeType == CollectionChangeType.ADD_ITEMS) {
            //new items
            ErrorDefinitionModel affectedItem = event.getChanges().iterator().next();
            Map<String, Object> properties = new HashMap<>();
            properties.put("id", affectedItem.getBusinessId());
            properties.put("name", affectedItem.getName());
            properties.put("errorCode", affectedItem.getErrorCode());
            modeler.createOrUpdateRootElement(new CreateOrUpdateRootElementCmd(
                    processDc.getItem().getBusinessId(),
                    "bpmn:Error",
                    properties
            ));
        } else if (changeType == CollectionChangeType.REMOVE_ITEMS) {
            //deleted items
            ErrorDefinitionModel affectedItem = event.getChanges().iterator().next();
            modeler.removeRootElement(new RemoveRootElementCmd(
                    affectedItem.getBusinessId(),
                    "bpmn:Error"
            ));
        }
    }

    /**
     * Deletes every flowable:EventListener extension element of the target and recreates them one
     * by one in container order, so the order in the XML follows the grid after a move.
     */
    protected void updateEventListenersInModeler() {
        if (participantId == null) {
            modeler.removeExtensionElements(new RemoveExtensionElementsCmd(
                    processDc.getItem().getBusinessId(),
                    "flowable:EventListener"
            ));

            eventListenersDc.getItems().forEach(eventListenerModel -> {
                Map<String, Object> properties = new HashMap<>();
                // A class name wins over a delegate expression; a listener with neither is still
                // written, carrying only events and entityType.
                if (StringUtils.hasText(eventListenerModel.getClassName())) {
                    properties.put("class", eventListenerModel.getClassName());
                } else if (StringUtils.hasText(eventListenerModel.getDelegateExpression())) {
                    properties.put("delegateExpression", eventListenerModel.getDelegateExpression());
                }

                properties.put("events", eventListenerModel.getEvents());
                properties.put("entityType", eventListenerModel.getEntityType());

                modeler.createOrUpdateExtensionElement(new CreateOrUpdateExtensionElementCmd(
                        processDc.getItem().getBusinessId(),
                        "flowable:EventListener",
                        properties,
                        true
                ));
            });
        } else {
            // A participant's process needs the participant-specific remove and create calls,
            // which take the participant id in place of the process id.
            modeler.removeParticipantProcessExtensionElements(new RemoveExtensionElementsCmd(
                    participantId,
                    "flowable:EventListener"
            ));

            eventListenersDc.getItems().forEach(eventListenerModel -> {
                Map<String, Object> properties = new HashMap<>();
                if (StringUtils.hasText(eventListenerModel.getClassName())) {
                    properties.put("class", eventListenerModel.getClassName());
                } else if (StringUtils.hasText(eventListenerModel.getDelegateExpression())) {
                    properties.put("delegateExpression", eventListenerModel.getDelegateExpression());
                }

                properties.put("events", eventListenerModel.getEvents());
                properties.put("entityType", eventListenerModel.getEntityType());

                modeler.createOrUpdateParticipantProcessExtensionElement(new CreateOrUpdateExtensionElementCmd(
                        participantId,
                        "flowable:EventListener",
                        properties,
                        true
                ));
            });
        }
    }

    /**
     * Opens a detail dialog for a new listener; on save it is merged into dataContext and added to
     * eventListenersDc, whose change event rewrites the listeners in the modeler.
     */
    @Subscribe("eventListenersDataGrid.create")
    protected void onEventListenersDataGridCreate(ActionPerformedEvent event) {
        dialogWindows.detail(eventListenersDataGrid)
                .withParentDataContext(dataContext)
                .newEntity()
                .open();
    }

    /**
     * Editing goes through the same container, so a saved edit reaches the modeler through the
     * collection-change handler, not an after-close listener.
     */
    @Subscribe("eventListenersDataGrid.edit")
    protected void onEventListenersDataGridEdit(ActionPerformedEvent event) {
        dialogWindows.detail(eventListenersDataGrid)
                .withParentDataContext(dataContext)
                .open();
    }

    /**
     * The helper reorders the item in the container and grid, then calls
     * updateEventListenersInModeler so the modeler gets the new order.
     */
    @Subscribe("eventListenersDataGrid.moveUp")
    public void onEventListenersDataGridMoveUp(ActionPerformedEvent event) {
        modelerPropsPanelUiHelper.moveTableItemUp(eventListenersDc, eventListenersDataGrid,
                this::updateEventListenersInModeler);
    }

    @Subscribe("eventListenersDataGrid.moveDown")
    public void onEventListenersDataGridMoveDown(ActionPerformedEvent event) {
        modelerPropsPanelUiHelper.moveTableItemDown(eventListenersDc, eventListenersDataGrid,
                this::updateEventListenersInModeler);
    }

    /**
     * New signals start with GLOBAL scope and are appended at the end of the grid; the add then
     * fires the collection-change handler that creates the root element.
     */
    @Subscribe("signalDefinitionsDataGrid.create")
    protected void onSignalDefinitionsDataGridCreateActionPerformed(ActionPerformedEvent event) {
        dialogWindows.detail(signalDefinitionsDataGrid)
                .newEntity()
                .withParentDataContext(dataContext)
                .withInitializer(signalDefinitionModel -> {
                    signalDefinitionModel.setScope(SignalDefinitionScope.GLOBAL);
                })
                .withAddFirst(false)
                .open();
    }

    /**
     * An edit does not add or remove items, so the after-close handler writes the changed signal
     * to the modeler.
     */
    @Subscribe("signalDefinitionsDataGrid.edit")
    protected void onSignalDefinitionsDataGridEditActionPerformed(ActionPerformedEvent event) {
        dialogWindows.detail(signalDefinitionsDataGrid)
                .withViewClass(SignalDefinitionEdit.class)
                .withParentDataContext(dataContext)
                .withAfterCloseListener(this::signalDefinitionAfterCloseHandler)
                .open();
    }

    /**
     * Only a save writes anything; the command locates the element by the id it had when the
     * dialog opened and sets the edited id, so "sig1" edited to "sig2" updates "sig1" to id
     * "sig2".
     */
    protected void signalDefinitionAfterCloseHandler(DialogWindow.AfterCloseEvent<SignalDefinitionEdit> event) {
        if (event.closedWith(StandardOutcome.SAVE)) {
            SignalDefinitionEdit sourceView = event.getView();
            String initialBusinessId = sourceView.getInitialBusinessId();

            Map<String, Object> properties = new HashMap<>();
            properties.put("id", sourceView.getEditedEntity().getBusinessId());
            properties.put("name", sourceView.getEditedEntity().getName());
            properties.put("scope", sourceView.getEditedEntity().getScope().getId());

            modeler.createOrUpdateRootElement(new CreateOrUpdateRootElementCmd(
                    initialBusinessId,
                    "bpmn:Signal",
                    properties
            ));
        }
    }

    /**
     * Same flow as the signal create action but with no initializer; the collection-change handler
     * creates the bpmn:Message.
     */
    @Subscribe("messageDefinitionsDataGrid.create")
    protected void onMessageDefinitionsDataGridCreateActionPerformed(ActionPerformedEvent event) {
        dialogWindows.detail(messageDefinitionsDataGrid)
                .newEntity()
                .withParentDataContext(dataContext)
                .withAddFirst(false)
                .open();
    }

    /**
     * The message edit dialog's changes reach the modeler through
     * messageDefinitionAfterCloseHandler.
     */
    @Subscribe("messageDefinitionsDataGrid.edit")
    protected void onMessageDefinitionsDataGridEditActionPerformed(ActionPerformedEvent event) {
        dialogWindows.detail(messageDefinitionsDataGrid)
                .withViewClass(MessageDefinitionEdit.class)
                .withParentDataContext(dataContext)
                .withAfterCloseListener(this::messageDefinitionAfterCloseHandler)
                .open();
    }

    /**
     * Like the signal handler: the element is found by the id it had when the dialog opened and
     * gets the edited id and name.
     */
    protected void messageDefinitionAfterCloseHandler(DialogWindow.AfterCloseEvent<MessageDefinitionEdit> event) {
        if (event.closedWith(StandardOutcome.SAVE)) {
            MessageDefinitionEdit sourceView = event.getView();
            String initialBusinessId = sourceView.getInitialBusinessId();

            Map<String, Object> properties = new HashMap<>();
            properties.put("id", sourceView.getEditedEntity().getBusinessId());
            properties.put("name", sourceView.getEditedEntity().getName());

            modeler.createOrUpdateRootElement(new CreateOrUpdateRootElementCmd(
                    initialBusinessId,
                    "bpmn:Message",
                    properties
            ));
        }
    }

    /**
     * Appends a new error definition; the collection-change handler then creates the bpmn:Error
     * with its error code.
     */
    @Subscribe("errorDefinitionsDataGrid.create")
    public void onErrorDefinitionsDataGridCreate(ActionPerformedEvent event) {
        dialogWindows.detail(errorDefinitionsDataGrid)
                .newEntity()
                .withParentDataContext(dataContext)
                .withAddFirst(false)
                .open();
    }

    /**
     * The error edit dialog's changes reach the modeler through errorDefinitionAfterCloseHandler.
     */
    @Subscribe("errorDefinitionsDataGrid.edit")
    public void onErrorDefinitionsDataGridEdit(ActionPerformedEvent event) {
        dialogWindows.detail(errorDefinitionsDataGrid)
                .withViewClass(ErrorDefinitionEdit.class)
                .withParentDataContext(dataContext)
                .withAfterCloseListener(this::errorDefinitionAfterCloseHandler)
                .open();
    }

    /**
     * Like the signal handler: the element is found by the id it had when the dialog opened and
     * gets the edited id, name and error code.
     */
    protected void errorDefinitionAfterCloseHandler(DialogWindow.AfterCloseEvent<ErrorDefinitionEdit> event) {
        if (event.closedWith(StandardOutcome.SAVE)) {
            ErrorDefinitionEdit sourceView = event.getView();
            String initialBusinessId = sourceView.getInitialBusinessId();

            Map<String, Object> properties = new HashMap<>();
            properties.put("id", sourceView.getEditedEntity().getBusinessId());
            properties.put("name", sourceView.getEditedEntity().getName());
            properties.put("errorCode", sourceView.getEditedEntity().getErrorCode());

            modeler.createOrUpdateRootElement(new CreateOrUpdateRootElementCmd(
                    initialBusinessId,
                    "bpmn:Error",
                    properties
            ));
        }
    }

    /**
     * Copies the process's starter-group settings into a fresh AssignmentDetailsModel, because the
     * dialog edits groups in the shape of an assignment model.
     */
    @Subscribe("editCandidateStarterGroupsBtn")
    protected void onEditCandidateStarterGroupsBtnClick(ClickEvent<JmixButton> event) {
        ProcessModel processModel = processDc.getItem();

        AssignmentDetailsModel assignmentDetailsModel = metadata.create(AssignmentDetailsModel.class);
        assignmentDetailsModel.setCandidateGroups(processModel.getCandidateStarterGroups());
        assignmentDetailsModel.setCandidateGroupsValue(processModel.getCandidateStarterGroupsValue());
        assignmentDetailsModel.setCandidateGroupsSource(processModel.getCandidateGroupsSource());

        DialogWindow<CandidateGroupsEditView> candidateGroupsDialog = dialogWindows.detail(this, AssignmentDetailsModel.class)
                .withViewClass(CandidateGroupsEditView.class)
                .withParentDataContext(dataContext)
                .withAfterCloseListener(this::candidateGroupsAfterCloseHandler)
                .open();
        // The prepared model is handed to the opened view through its removeProviderSource method,
        // after open returns.
        candidateGroupsDialog.getView().removeProviderSource(assignmentDetailsModel);
    }

    /**
     * On save, copies the dialog's three group values back onto the container item, so processDc
     * raises property changes that onProcessDcItemPropertyChange forwards to the modeler.
     */
    protected void candidateGroupsAfterCloseHandler(DialogWindow.AfterCloseEvent<CandidateGroupsEditView> event) {
        ProcessModel processModel = processDc.getItem();
        if (event.closedWith(StandardOutcome.SAVE)) {
            CandidateGroupsEditView sourceView = event.getView();
            AssignmentDetailsModel editedEntity = sourceView.getEditedEntity();

            processModel.setCandidateStarterGroups(editedEntity.getCandidateGroups());
            processModel.setCandidateStarterGroupsValue(editedEntity.getCandidateGroupsValue());
            processModel.setCandidateGroupsSource(editedEntity.getCandidateGroupsSource());

            // The caption is rebuilt only when both value and source are set; otherwise the field
            // keeps its previous text.
            if (processModel.getCandidateStarterGroupsValue() != null && processModel.getCandidateGroupsSource() != null) {
                candidateStarterGroupsField.setValue(
                        modelerPropsPanelUiHelper.generateCandidateGroupFieldCaption(processModel.getCandidateStarterGroupsValue(),
                                processModel.getCandidateGroupsSource()));
            }
        }
    }

    /**
     * Same flow as the groups button, copying the starter-user settings into the assignment model
     * for CandidateUsersEditView.
     */
    @Subscribe("editCandidateStarterUsersBtn")
    protected void onEditCandidateStarterUsersBtnClick(ClickEvent<JmixButton> event) {
        ProcessModel processModel = processDc.getItem();

        AssignmentDetailsModel assignmentDetailsModel = metadata.create(AssignmentDetailsModel.class);
        assignmentDetailsModel.setCandidateUsers(processModel.getCandidateStarterUsers());
        assignmentDetailsModel.setCandidateUsersValue(processModel.getCandidateStarterUsersValue());
        assignmentDetailsModel.setCandidateUsersSource(processModel.getCandidateUsersSource());

        DialogWindow<CandidateUsersEditView> candidateUsersDialog = dialogWindows.detail(this, AssignmentDetailsModel.class)
                .withViewClass(CandidateUsersEditView.class)
                .withParentDataContext(dataContext)
                .withAfterCloseListener(this::candidateStarterUserAfterCloseHandler)
                .open();
        candidateUsersDialog.getView().removeProviderSource(assignmentDetailsModel);
    }

    /**
     * On save, copies users, value and source back onto the container item; the field is updated
     * only when the new value is not null and shows it unchanged.
     */
    protected void candidateStarterUserAfterCloseHandler(DialogWindow.AfterCloseEvent<CandidateUsersEditView> event) {
        ProcessModel processModel = processDc.getItem();
        if (event.closedWith(StandardOutcome.SAVE)) {
            CandidateUsersEditView sourceView = event.getView();
            AssignmentDetailsModel editedEntity = sourceView.getEditedEntity();

            processModel.setCandidateStarterUsers(editedEntity.getCandidateUsers());
            processModel.setCandidateStarterUsersValue(editedEntity.getCandidateUsersValue());
            processModel.setCandidateUsersSource(editedEntity.getCandidateUsersSource());

            if (processModel.getCandidateStarterUsersValue() != null) {
                candidateStarterUsersField.setValue(processModel.getCandidateStarterUsersValue());
            }
        }
    }

    /**
     * Assumes the fragment's content is a ViewLayout and turns its padding off.
     */
    public void removePadding() {
        ((ViewLayout) getContent()).setPadding(false);
    }
}
