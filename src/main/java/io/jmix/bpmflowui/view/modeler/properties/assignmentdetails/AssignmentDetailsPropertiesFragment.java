/*
 * Edits who a BPMN lane or user task is assigned to (assignee, candidate users and candidate
 * groups) and writes each change into the BpmnModeler. setModeler must be called before
 * setParentModelElement, because the init steps read the BPMN XML and may remove Spring bean
 * definitions through the modeler. Field listeners write into the AssignmentDetailsModel held by
 * assignmentDetailsDc. The container's property-change subscription then branches on the parent
 * type: user tasks get single element-property updates, while lanes get a whole
 * jmix:AssignmentDetails extension element. Choosing a user provider also creates, updates or
 * removes Spring bean call definitions keyed by the parent's business id, and candidate groups and
 * users are edited in dialog views that share this view's data context.
 */
package io.jmix.bpmflowui.view.modeler.properties.assignmentdetails;

import com.google.common.base.Strings;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import io.jmix.bpm.entity.BeanMethodParamModel;
import io.jmix.bpm.reflection.MethodInfo;
import io.jmix.bpm.scanner.ClassPathScanner;
import io.jmix.bpmflowui.event.MultiInstanceCollectionChangedEvent;
import io.jmix.bpmflowui.model.AssigneeSource;
import io.jmix.bpmflowui.model.AssignmentDetailsModel;
import io.jmix.bpmflowui.model.CandidateGroupsSource;
import io.jmix.bpmflowui.model.CandidateUsersSource;
import io.jmix.bpmflowui.model.HasAssignmentDetails;
import io.jmix.bpmflowui.model.HasBusinessId;
import io.jmix.bpmflowui.model.HasMultiInstanceLoopCharacteristics;
import io.jmix.bpmflowui.model.LaneModel;
import io.jmix.bpmflowui.model.UserTaskModel;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.BpmnModeler;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateExtensionElementCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateSpringBeanCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.RemoveSpringBeanCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.UpdateElementPropertiesCmd;
import io.jmix.bpmflowui.util.BeanMethodModelHelper;
import io.jmix.bpmflowui.util.BpmModelerUiUtils;
import io.jmix.bpmflowui.util.ModelerPropsPanelUiHelper;
import io.jmix.bpmflowui.util.UserDetailsHelper;
import io.jmix.bpmflowui.view.modeler.properties.candidategroup.CandidateGroupsEditView;
import io.jmix.bpmflowui.view.modeler.properties.candidateusers.CandidateUsersEditView;
import io.jmix.core.Messages;
import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.component.UiComponentUtils;
import io.jmix.flowui.component.combobox.JmixComboBox;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.model.DataContext;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.DialogWindow;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.StandardOutcome;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.util.StringUtils;

@ViewController("bpm_AssignmentDetailsPropertiesFragment")
@ViewDescriptor("assignment-details-properties-fragment.xml")
@EditedEntityContainer("assignmentDetailsDc")
public class AssignmentDetailsPropertiesFragment extends StandardDetailView<AssignmentDetailsModel> {

    /**
     * Used only to log, at debug level, property names that neither change handler recognises.
     */
    private static final Logger log = LoggerFactory.getLogger(AssignmentDetailsPropertiesFragment.class);

    @Autowired
    protected ClassPathScanner classPathScanner;

    @Autowired
    protected ModelerPropsPanelUiHelper modelerPropsPanelUiHelper;

    @Autowired
    protected UserDetailsHelper userDetailsHelper;

    @Autowired
    protected Messages messages;

    @Autowired
    protected BeanMethodModelHelper beanMethodModelHelper;

    @Autowired
    protected DialogWindows dialogWindows;

    @ViewComponent
    protected DataContext dataContext;

    @ViewComponent
    protected InstanceContainer<AssignmentDetailsModel> assignmentDetailsDc;

    @ViewComponent
    protected TextField assigneeExpressionField;

    @ViewComponent
    protected JmixComboBox<String> assigneeProcessVariableLookup;

    @ViewComponent
    protected TypedTextField<String> candidateGroupsField;

    @ViewComponent
    protected TypedTextField<String> candidateUsersField;

    @ViewComponent
    protected JmixComboBox<String> assigneeUserProviderLookup;

    @ViewComponent
    protected JmixComboBox<MethodInfo> userProviderMethodNameLookup;

    @ViewComponent
    protected VerticalLayout userProviderMethodParamsBox;

    /**
     * Must be set before setParentModelElement, whose init steps call getBpmnXml and
     * removeSpringBean on it.
     */
    protected BpmnModeler modeler;
    /**
     * Besides HasAssignmentDetails, this element is cast to HasBusinessId wherever a business id
     * is needed, so it must implement both or a ClassCastException follows.
     */
    protected HasAssignmentDetails parentModelElement;

    public void setModeler(BpmnModeler modeler) {
        this.modeler = modeler;
    }

    //attach appropriate listeners for fields
    public void setParentModelElement(HasAssignmentDetails parentModelElement) {
        this.parentModelElement = parentModelElement;
        AssignmentDetailsModel assignmentDetails = parentModelElement.getAssignmentDetails();

        // The lookups and the expression field are filled and restored first, and visibility is
        // set last, because initFieldsVisibility reads the user provider lookup's value and may
        // clear it.
        initAssigneeProcessVariableLookupField();
        initAssigneeExpressionField();
        initUserProviderLookup();
        initFieldsVisibility();

        // Candidate groups are shown as a caption built from both value and source, while
        // candidate users below show the raw value.
        String candidateGroupValue = modelerPropsPanelUiHelper.generateCandidateGroupFieldCaption(
                assignmentDetails.getCandidateGroupsValue(), assignmentDetails.getCandidateGroupsSource());
        UiComponentUtils.setValue(candidateGroupsField, candidateGroupValue);

        String candidateUsersValue = assignmentDetails.getCandidateUsersValue();
        UiComponentUtils.setValue(candidateUsersField, candidateUsersValue);
    }

    protected void initAssigneeProcessVariableLookupField() {
        // Offers only process variables of user-details type found in the modeler's current BPMN
        // XML.
        assigneeProcessVariableLookup.setItems(
                userDetailsHelper.collectProcessVariablesWithUserDetailsType(modeler.getBpmnXml()));

        // Restores a saved variable only in PROCESS_VARIABLE mode and only when a value exists;
        // otherwise the lookup stays empty.
        if (AssigneeSource.PROCESS_VARIABLE.equals(assignmentDetailsDc.getItem().getAssigneeSource())
                && assignmentDetailsDc.getItem().getAssigneeValue() != null) {
            assigneeProcessVariableLookup.setValue(assignmentDetailsDc.getItem().getAssigneeValue());
        }

        // A custom value is a name the user typed that is not in the list; it takes the same path
        // as the expression field, so it gets stored as assigneeValue and turned into an assignee
        // expression.
        assigneeProcessVariableLookup.addCustomValueSetListener(
                e -> listenForAssigneeValueChange(e.getDetail()));
    }

    protected void initAssigneeExpressionField() {
        if (AssigneeSource.EXPRESSION.equals(assignmentDetailsDc.getItem().getAssigneeSource())
                && assignmentDetailsDc.getItem().getAssigneeValue() != null) {
            // The stored value is set before the listener below is added, so restoring it does not
            // run listenForAssigneeValueChange.
            assigneeExpressionField.setValue(assignmentDetailsDc.getItem().getAssigneeValue());
        }

        //listen for "assigneeValue" property changing
        assigneeExpressionField.addValueChangeListener(
                e -> listenForAssigneeValueChange(e.getValue()));
    }

    protected void initUserProviderLookup() {
        // Maps each user provider bean name to its display label: the bare name when the
        // description is null or empty, otherwise "name (description)", e.g. "managerProvider"
        // with "Managers" gives "managerProvider (Managers)". Any key collision throws, and the
        // TreeMap keeps the names sorted.
        Map<String, String> userProviderOptionsMap = classPathScanner.getUserProviderBeanNamesWithDescription().entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> Strings.isNullOrEmpty(entry.getValue()) ?
                                entry.getKey() : entry.getKey() + " (" + entry.getValue() + ")",
                        (u, v) -> {
                            throw new IllegalStateException(String.format("Duplicate key %s", u));
                        },
                        TreeMap::new));

        // The items are the sorted bean names; the label generator below turns each name into its
        // label from the same map.
        assigneeUserProviderLookup.setItems(
                new TreeMap<>(userProviderOptionsMap).keySet());
        assigneeUserProviderLookup.setItemLabelGenerator(BpmModelerUiUtils.labelGenerator(userProviderOptionsMap));

        // A saved bean name is restored only when the assignee source is USER_PROVIDER.
        if (AssigneeSource.USER_PROVIDER == assignmentDetailsDc.getItem().getAssigneeSource()) {
            assigneeUserProviderLookup.setValue(assignmentDetailsDc.getItem().getAssigneeValue());
        }
    }

    protected void initFieldsVisibility() {
        // Shows only the inputs for the current assignee source; USER_PROVIDER has three
        // components (bean, method, parameters), the other sources have one field each.
        AssigneeSource assigneeSource = assignmentDetailsDc.getItem().getAssigneeSource();

        assigneeExpressionField.setVisible(assigneeSource == AssigneeSource.EXPRESSION);
        assigneeProcessVariableLookup.setVisible(assigneeSource == AssigneeSource.PROCESS_VARIABLE);

        assigneeUserProviderLookup.setVisible(assigneeSource == AssigneeSource.USER_PROVIDER);
        userProviderMethodNameLookup.setVisible(assigneeSource == AssigneeSource.USER_PROVIDER);
        userProviderMethodParamsBox.setVisible(assigneeSource == AssigneeSource.USER_PROVIDER);

        // On leaving USER_PROVIDER, the bean definition is removed under this element's business
        // id before the lookup is cleared, because the removal needs the bean name still held in
        // the lookup.
        if (assigneeSource != AssigneeSource.USER_PROVIDER) {
            //remove spring bean if you change source from USER_PROVIDER
            if (!Strings.isNullOrEmpty(assigneeUserProviderLookup.getValue())) {
                modeler.removeSpringBean(new RemoveSpringBeanCmd(
                        ((HasBusinessId) parentModelElement).getBusinessId(),
                        assigneeUserProviderLookup.getValue()));
            }

            //reset userProvider field
            assigneeUserProviderLookup.setValue(null);
        }
    }

    /**
     * Parents other than a lane or a user task are ignored, so their changes never reach the
     * modeler.
     */
    @Subscribe(id = "assignmentDetailsDc", target = Target.DATA_CONTAINER)
    protected void onAssignmentDetailsDcItemPropertyChange(
            InstanceContainer.ItemPropertyChangeEvent<AssignmentDetailsModel> event) {
        /*
          The parent model element can be one of:
              - UserTaskModel;
              - LaneModel.

          They need distinct handling.
         */
        if (parentModelElement instanceof LaneModel) {
            handleAssignmentModelDcChangeForLane(event);
        } else if (parentModelElement instanceof UserTaskModel) {
            handleAssignmentModelDcChangeForUserTask(event);
        }
    }

    protected void handleAssignmentModelDcChangeForLane(
            InstanceContainer.ItemPropertyChangeEvent<AssignmentDetailsModel> event) {
        // For lanes every handled change rewrites the full extension element, not just the changed
        // property.
        AssignmentDetailsModel assignmentDetailsModel = event.getItem();
        Object value = event.getValue();

        switch (event.getProperty()) {
            case "assignee":
            case "assigneeValue":
            case "candidateUsers":
            case "candidateUsersSource":
            case "candidateUsersValue":
            case "candidateGroups":
            case "candidateGroupsValue":
            case "candidateGroupsSource":
                updateLaneAssignmentDetailsInModeler();
                break;
            // A new source makes the old assignee meaningless, so both assignee fields are cleared
            // before the modeler is updated and visibility is reset.
            case "assigneeSource":
                assignmentDetailsModel.setAssignee(null);
                assignmentDetailsModel.setAssigneeValue(null);
                updateLaneAssignmentDetailsInModeler();
                initFieldsVisibility();
                break;
            case "formField":
            case "processVariable":
                // Stores the name as an expression, e.g. "approver" becomes "${approver}"; an
                // empty or null name gives a null assignee.
                assignmentDetailsModel.setAssignee(formFieldToAssigneeExpression((String) value));
                break;
            // The assignee for a user provider is set later from the chosen bean method, so it is
            // only cleared here.
            case "userProvider":
                assignmentDetailsModel.setAssignee(null);
                break;
            default:
                log.debug("Changing property {} cannot be handled", event.getProperty());
        }
    }

    protected void handleAssignmentModelDcChangeForUserTask(
            InstanceContainer.ItemPropertyChangeEvent<AssignmentDetailsModel> event) {
        AssignmentDetailsModel assignmentDetailsModel = event.getItem();
        String property = event.getProperty();
        Object value = event.getValue();
        // Every user task update below is addressed to the modeler element by this id.
        String businessId = ((HasBusinessId) parentModelElement).getBusinessId();

        // Each case sends only the changed property, unlike the lane path, which sends all of
        // them.
        Map<String, Object> elementProperties = new HashMap<>();

        switch (property) {
            case "assignee":
            case "assigneeValue":
            case "candidateUsers":
            case "candidateGroups":
                elementProperties.put(property, value);
                modeler.updateElementProperties(
                        new UpdateElementPropertiesCmd(businessId, elementProperties));
                break;
            case "candidateGroupsValue":
            case "candidateUsersValue":
                // The previous value can be a Spring bean name; if it is among the available
                // beans, its bean definition is removed before the new value is stored.
                String previousValue = (String) event.getPrevValue();
                if (!Strings.isNullOrEmpty(previousValue)
                        && beanMethodModelHelper.getAvailableBeans().containsKey(previousValue)) {
                    modeler.removeSpringBean(new RemoveSpringBeanCmd(businessId, previousValue));
                }
                elementProperties.put(property, value);
                modeler.updateElementProperties(
                        new UpdateElementPropertiesCmd(businessId, elementProperties));
                break;
            case "candidateUsersSource":
                // Sources are sent to the modeler as their ids, not as enum objects.
                elementProperties.put(property, ((CandidateUsersSource) value).getId());
                modeler.updateElementProperties(
                        new UpdateElementPropertiesCmd(businessId, elementProperties));
                break;
            case "candidateGroupsSource":
                elementProperties.put(property, ((CandidateGroupsSource) value).getId());
                modeler.updateElementProperties(
                        new UpdateElementPropertiesCmd(businessId, elementProperties));
                break;
            case "assigneeSource":
                // The source id is queued first, then the assignee fields are cleared and
                // visibility is reset (which may remove a user provider bean), and only then is
                // the update sent.
                elementProperties.put("assigneeSource", ((AssigneeSource) value).getId());
                assignmentDetailsModel.setAssignee(null);
                assignmentDetailsModel.setAssigneeValue(null);
                initFieldsVisibility();
                modeler.updateElementProperties(
                        new UpdateElementPropertiesCmd(businessId, elementProperties));
                break;
            case "formField":
            case "processVariable":
                // Same conversion as for lanes, e.g. "reviewer" becomes "${reviewer}".
                assignmentDetailsModel.setAssignee(formFieldToAssigneeExpression((String) value));
                break;
            default:
                log.debug("Changing property {} cannot be handled", property);
        }
    }

    @Subscribe("assigneeProcessVariableLookup")
    public void onAssigneeProcessVariableLookupComponentValueChange(
            AbstractField.ComponentValueChangeEvent<JmixComboBox<String>, String> event) {
        // The chosen variable name goes into assigneeValue, and assignee becomes an expression
        // built for the current source, e.g. "initiator" in PROCESS_VARIABLE mode gives
        // "${initiator.username}".
        AssignmentDetailsModel assignmentDetailsModel = assignmentDetailsDc.getItem();
        assignmentDetailsModel.setAssigneeValue(event.getValue());
        assignmentDetailsModel.setAssignee(
                buildAssigneeExpression(
                        assignmentDetailsModel.getAssigneeSource(), event.getValue()));
    }

    @EventListener
    public void handleMultiInstanceCollectionChangedEvent(MultiInstanceCollectionChangedEvent event) {
        // Spring delivers this event to the listener, so a check follows that skips events for any
        // other element.
        HasMultiInstanceLoopCharacteristics modelElement = event.getModelElement();

        // The source is switched before the expression is set, so the clearing done on a source
        // change does not wipe the expression that comes with the event.
        if (modelElement.equals(parentModelElement)) {
            //switch to expression source and use the assignee expression from the event
            assignmentDetailsDc.getItem().setAssigneeSource(AssigneeSource.EXPRESSION);
            assigneeExpressionField.setValue(event.getUserTaskAssigneeExpression());
        }
    }

    @Subscribe("editCandidateGroupsBtn")
    protected void onEditCandidateGroupsBtnClick(ClickEvent<Button> event) {
        // The dialog edits the same item inside this view's data context, and gets the business id
        // and modeler so it can write bean definitions itself; both are set after build and before
        // open.
        DialogWindow<CandidateGroupsEditView> dialog = dialogWindows.detail(this, AssignmentDetailsModel.class)
                .withViewClass(CandidateGroupsEditView.class)
                .editEntity(assignmentDetailsDc.getItem())
                .withParentDataContext(dataContext)
                .withAfterCloseListener(this::candidateGroupsAfterCloseHandler)
                .build();

        CandidateGroupsEditView candidateGroupsEdit = dialog.getView();

        candidateGroupsEdit.setParentModelElementBusinessId(((HasBusinessId) parentModelElement).getBusinessId());
        candidateGroupsEdit.setModeler(modeler);

        dialog.open();
    }

    /**
     * Nothing is copied back unless the dialog closed with SAVE; then bean methods, source, groups
     * and value are copied into this item and the field caption is rebuilt from the new value and
     * source.
     */
    protected void candidateGroupsAfterCloseHandler(DialogWindow.AfterCloseEvent<CandidateGroupsEditView> event) {
        if (event.closedWith(StandardOutcome.SAVE)) {
            AssignmentDetailsModel editedEntity = event.getView().getEditedEntity();

            assignmentDetailsDc.getItem().setBeanMethods(editedEntity.getBeanMethods());
            assignmentDetailsDc.getItem().setCandidateGroupsSource(editedEntity.getCandidateGroupsSource());
            assignmentDetailsDc.getItem().setCandidateGroups(editedEntity.getCandidateGroups());
            assignmentDetailsDc.getItem().setCandidateGroupsValue(editedEntity.getCandidateGroupsValue());

            String newValue = modelerPropsPanelUiHelper
                    .generateCandidateGroupFieldCaption(
                            editedEntity.getCandidateGroupsValue(),
                            editedEntity.getCandidateGroupsSource());

            UiComponentUtils.setValue(candidateGroupsField, newValue);
        }
    }

    @Subscribe("editCandidateUsersBtn")
    protected void onEditCandidateUsersBtnClick(ClickEvent<Button> event) {
        DialogWindow<CandidateUsersEditView> dialog = dialogWindows.detail(this, AssignmentDetailsModel.class)
                .withViewClass(CandidateUsersEditView.class)
                .editEntity(assignmentDetailsDc.getItem())
                .withParentDataContext(dataContext)
                .withAfterCloseListener(this::candidateUserAfterCloseHandler)
                .build();

        CandidateUsersEditView candidateUsersEdit = dialog.getView();

        candidateUsersEdit.setParentModelElementBusinessId(((HasBusinessId) parentModelElement).getBusinessId());
        candidateUsersEdit.setModeler(modeler);

        dialog.open();
    }

    /**
     * Mirrors the candidate groups handler, but the field shows the raw candidate users value
     * rather than a generated caption.
     */
    protected void candidateUserAfterCloseHandler(DialogWindow.AfterCloseEvent<CandidateUsersEditView> event) {
        if (event.closedWith(StandardOutcome.SAVE)) {
            AssignmentDetailsModel editedEntity = event.getView().getEditedEntity();

            assignmentDetailsDc.getItem().setBeanMethods(editedEntity.getBeanMethods());
            assignmentDetailsDc.getItem().setCandidateUsersSource(editedEntity.getCandidateUsersSource());
            assignmentDetailsDc.getItem().setCandidateUsers(editedEntity.getCandidateUsers());
            assignmentDetailsDc.getItem().setCandidateUsersValue(editedEntity.getCandidateUsersValue());

            UiComponentUtils.setValue(candidateUsersField, editedEntity.getCandidateUsersValue());
        }
    }

    @Subscribe("assigneeUserProviderLookup")
    public void onAssigneeUserProviderLookupComponentValueChange(
            AbstractField.ComponentValueChangeEvent<JmixComboBox<String>, String> event) {
        //remove old Spring Bean if you change it to another one
        if (!Strings.isNullOrEmpty(event.getOldValue())) {
            modeler.removeSpringBean(new RemoveSpringBeanCmd(
                    ((HasBusinessId) parentModelElement).getBusinessId(),
                    event.getOldValue()));
        }

        // Rebuilds the method and parameter inputs for the new bean, reusing any saved bean method
        // data on the item.
        beanMethodModelHelper.initSpringBeanFields(userProviderMethodNameLookup, userProviderMethodParamsBox,
                event.getValue(),
                assignmentDetailsDc.getItem().getBeanMethods());

        // Clearing the bean clears the assignee, since there is no method left to call.
        if (Strings.isNullOrEmpty(event.getValue())) {
            assignmentDetailsDc.getItem().setAssignee(null);
        }

        // assigneeValue holds the bean name, and the method lookup shows only when a non-blank
        // name is selected.
        assignmentDetailsDc.getItem().setAssigneeValue(event.getValue());
        userProviderMethodNameLookup.setVisible(StringUtils.hasText(event.getValue()));
    }

    @Subscribe("userProviderMethodNameLookup")
    public void onUserProviderMethodNameLookupComponentValueChange(
            AbstractField.ComponentValueChangeEvent<JmixComboBox<MethodInfo>, MethodInfo> event) {
        MethodInfo methodInfo = event.getValue();
        String providerBeanName = assigneeUserProviderLookup.getValue();
        // Both a method and a bean are needed; if either is missing, the parameter inputs are
        // removed.
        if (methodInfo != null && !Strings.isNullOrEmpty(providerBeanName)) {
            String methodName = methodInfo.getName();
            List<BeanMethodParamModel> beanMethodParamModels =
                    beanMethodModelHelper.getBeanMethodParamModels(providerBeanName, methodInfo,
                            assignmentDetailsDc.getItem().getBeanMethods());

            String label = messages.getMessage(
                    "io.jmix.bpmflowui.view.modeler.properties.assignmentdetails/methodParams");

            // The parameter inputs are built only once the modeler returns its current BPMN XML;
            // both change callbacks recompute the assignee and bean definition from the same
            // parameter list.
            modeler.requestForBpmnXml()
                    .thenAccept(bpmnXml ->
                            beanMethodModelHelper.initBeanMethodParamsGroupBox(
                                    label,
                                    userProviderMethodParamsBox,
                                    bpmnXml,
                                    beanMethodParamModels,
                                    getValueChangeEventConsumer(providerBeanName,
                                            methodName, beanMethodParamModels)::accept,
                                    getValueChangeEventConsumer(providerBeanName,
                                            methodName, beanMethodParamModels)::accept));

            // Runs at once with the current parameters rather than waiting for the XML, so the
            // assignee is set even before the parameter inputs exist.
            updateAssignmentDetailsModel(providerBeanName, methodName, beanMethodParamModels);
        } else {
            userProviderMethodParamsBox.removeAll();
        }
    }

    /**
     * The returned consumer ignores the event's content and recomputes from the shared parameter
     * list, so it depends on the inputs writing their values into those parameter models.
     */
    protected Consumer<HasValue.ValueChangeEvent> getValueChangeEventConsumer(String providerBeanName,
                                                                              String methodName,
                                                                              List<BeanMethodParamModel> beanMethodParamModels) {
        return valueChangeEvent -> updateAssignmentDetailsModel(providerBeanName, methodName, beanMethodParamModels);
    }

    protected void updateAssignmentDetailsModel(String providerBeanName, String methodName,
                                                List<BeanMethodParamModel> beanMethodParamModels) {
        // The assignee becomes a bean method call expression, and the matching bean definition is
        // created or updated under this element's business id.
        String assigneeExpression = beanMethodModelHelper.buildCallSpringBeanMethodExpression(providerBeanName, methodName,
                beanMethodParamModels);
        assignmentDetailsDc.getItem().setAssignee(assigneeExpression);
        modeler.createOrUpdateSpringBean(new CreateOrUpdateSpringBeanCmd(
                ((HasBusinessId) parentModelElement).getBusinessId(),
                providerBeanName, methodName, beanMethodParamModels));
    }

    /**
     * Null or empty gives null; otherwise the name is wrapped, e.g. "manager" becomes
     * "${manager}".
     */
    protected String formFieldToAssigneeExpression(String formField) {
        if (Strings.isNullOrEmpty(formField)) {
            return null;
        } else {
            return "${" + formField + "}";
        }
    }

    protected String buildAssigneeExpression(AssigneeSource assigneeSource, String assigneeValue) {
        // EXPRESSION keeps the text as typed, PROCESS_VARIABLE reads the variable's username, and
        // USER_PROVIDER gives null because its assignee comes from the method selection. Any other
        // source throws, and a null source fails in the switch with a NullPointerException.
        switch (assigneeSource) {
            case EXPRESSION:
                return assigneeValue;
            case PROCESS_VARIABLE:
                return "${" + assigneeValue + ".username}";
            case USER_PROVIDER:
                return null;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Shared by the expression field and by custom values typed into the process variable lookup.
     */
    protected void listenForAssigneeValueChange(String eventValue) {
        AssignmentDetailsModel assignmentDetailsModel = assignmentDetailsDc.getItem();
        assignmentDetailsModel.setAssigneeValue(eventValue);

        assignmentDetailsModel.setAssignee(
                buildAssigneeExpression(assignmentDetailsModel.getAssigneeSource(), eventValue));
    }

    /**
     * Writes all nine lane properties as one jmix:AssignmentDetails extension element, with
     * sources given as ids; each of the three sources must be non-null or getId fails.
     */
    protected void updateLaneAssignmentDetailsInModeler() {
        Map<String, Object> properties = new HashMap<>();

        AssignmentDetailsModel assignmentDetailsModel = assignmentDetailsDc.getItem();

        properties.put("assignee", assignmentDetailsModel.getAssignee());
        properties.put("assigneeValue", assignmentDetailsModel.getAssigneeValue());
        properties.put("assigneeSource", assignmentDetailsModel.getAssigneeSource().getId());
        properties.put("candidateUsers", assignmentDetailsModel.getCandidateUsers());
        properties.put("candidateUsersValue", assignmentDetailsModel.getCandidateUsersValue());
        properties.put("candidateUsersSource", assignmentDetailsModel.getCandidateUsersSource().getId());
        properties.put("candidateGroups", assignmentDetailsModel.getCandidateGroups());
        properties.put("candidateGroupsValue", assignmentDetailsModel.getCandidateGroupsValue());
        properties.put("candidateGroupsSource", assignmentDetailsModel.getCandidateGroupsSource().getId());

        modeler.createOrUpdateExtensionElement(new CreateOrUpdateExtensionElementCmd(
                ((HasBusinessId) parentModelElement).getBusinessId(),
                "jmix:AssignmentDetails",
                properties
        ));
    }
}
