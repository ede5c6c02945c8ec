/*
 * Edits the candidate-groups part of a task assignment, held in an AssignmentDetailsModel, where
 * the groups come from one of three sources: a grid of user groups, a free-text expression, or a
 * provider bean plus one of its methods. Before the view is shown, the stored candidateGroupsValue
 * is turned back into grid rows, expression text or a selected provider, and only the input for
 * the current source is made visible. Each edit then writes two model fields:
 * candidateGroupsValue, the stored form, and candidateGroups, the resolved text. For the provider
 * source the view also keeps the model's bean method list and the modeler's Spring bean elements
 * in step, so setModeler and setParentModelElementBusinessId must be called before a provider
 * value changes.
 */
package io.jmix.bpmflowui.view.modeler.properties.candidategroup;

import com.google.common.base.Strings;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import io.jmix.bpm.entity.BeanMethodModel;
import io.jmix.bpm.entity.BeanMethodParamModel;
import io.jmix.bpm.entity.UserGroup;
import io.jmix.bpm.reflection.MethodInfo;
import io.jmix.bpm.scanner.ClassPathScanner;
import io.jmix.bpmflowui.model.AssignmentDetailsModel;
import io.jmix.bpmflowui.model.CandidateGroupsSource;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.BpmnModeler;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateSpringBeanCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.RemoveSpringBeanCmd;
import io.jmix.bpmflowui.util.BeanMethodModelHelper;
import io.jmix.bpmflowui.util.BpmModelerUiUtils;
import io.jmix.core.DataManager;
import io.jmix.core.Messages;
import io.jmix.core.Metadata;
import io.jmix.flowui.component.SupportsTypedValue;
import io.jmix.flowui.component.UiComponentUtils;
import io.jmix.flowui.component.combobox.JmixComboBox;
import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.component.select.JmixSelect;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.kit.action.ActionPerformedEvent;
import io.jmix.flowui.model.CollectionChangeType;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@ViewController("bpm_GroupCandidatesEdit")
@ViewDescriptor("candidate-groups-edit.xml")
@EditedEntityContainer("assignmentDetailsModelDc")
public class CandidateGroupsEditView extends StandardDetailView<AssignmentDetailsModel> {
    @Autowired
    protected DataManager dataManager;
    @Autowired
    protected ClassPathScanner classPathScanner;
    @Autowired
    protected Metadata metadata;
    @Autowired
    protected BeanMethodModelHelper beanMethodModelHelper;
    @Autowired
    private Messages messages;

    @ViewComponent
    protected CollectionContainer<UserGroup> userGroupsDc;
    @ViewComponent
    protected InstanceContainer<AssignmentDetailsModel> assignmentDetailsModelDc;

    @ViewComponent
    protected TextField candidateGroupsExpressionField;
    @ViewComponent
    protected DataGrid<UserGroup> userGroupsDataGrid;
    @ViewComponent
    protected JmixComboBox<MethodInfo> userGroupListProviderMethodNameComboBox;
    @ViewComponent
    protected JmixComboBox<String> userGroupListProviderComboBox;

    @ViewComponent
    protected JmixSelect<CandidateGroupsSource> candidateGroupsSourceSelect;
    @ViewComponent
    protected VerticalLayout userGroupListProviderMethodParamsBox;
    @ViewComponent
    protected VerticalLayout userGroupsDataGridBox;

    /**
     * Set by the caller; receives the remove and create-or-update Spring bean commands and
     * supplies the BPMN XML used to build the method parameter inputs.
     */
    protected BpmnModeler modeler;
    /**
     * Identifies the model element that every Spring bean command sent to the modeler is attached
     * to.
     */
    protected String parentModelElementBusinessId;

    public void setParentModelElementBusinessId(String parentModelElementBusinessId) {
        this.parentModelElementBusinessId = parentModelElementBusinessId;
    }

    public void setModeler(BpmnModeler modeler) {
        this.modeler = modeler;
    }

    /**
     * Provider options are loaded once here, so the combo box already has its items when
     * initViewData selects a stored provider name.
     */
    @Subscribe
    protected void onInit(View.InitEvent event) {
        initUserGroupListProviderComboBox();
        setShowSaveNotification(false);
    }

    @Subscribe
    protected void onBeforeShow(View.BeforeShowEvent event) {
        // initViewData runs before initComponentsVisibility, but both only read the source;
        // neither step writes to the model.
        initViewData();
        initComponentsVisibility();

        // The listener is added after initViewData, so the values loaded at show time are not
        // wiped. Switching source later clears the stored value and all three inputs, so no value
        // from the old source survives.
        assignmentDetailsModelDc.addItemPropertyChangeListener(propertyChangeEvent -> {
            if ("candidateGroupsSource".equals(propertyChangeEvent.getProperty())) {
                initComponentsVisibility();
                getEditedEntity().setCandidateGroupsValue(null);
                getEditedEntity().setCandidateGroups(null);
                userGroupsDc.getMutableItems().clear();
                candidateGroupsExpressionField.setValue(candidateGroupsExpressionField.getEmptyValue());
                userGroupListProviderComboBox.setValue(userGroupListProviderComboBox.getEmptyValue());
            }
        });
    }

    /**
     * Builds the provider options as a map from bean name to label, sorted by bean name through
     * the TreeMap. For example, a bean "groupProvider" with the description "Sales" is labelled
     * "groupProvider (Sales)", and with a null or empty description just "groupProvider"; the
     * combo box value stays the bare bean name.
     */
    protected void initUserGroupListProviderComboBox() {
        Map<String, String> userGroupListProviderOptionsMap = classPathScanner.getUserGroupListProviderBeanNamesWithDescription().entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> Strings.isNullOrEmpty(entry.getValue()) ? entry.getKey() : entry.getKey() + " (" + entry.getValue() + ")",
                        (u, v) -> {
                            throw new IllegalStateException(String.format("Duplicate key %s", u));
                        },
                        TreeMap::new
                ));
        userGroupListProviderComboBox.setItems(userGroupListProviderOptionsMap.keySet());
        userGroupListProviderComboBox.setItemLabelGenerator(BpmModelerUiUtils.labelGenerator(userGroupListProviderOptionsMap));
    }

    /**
     * Shows at most one of the three inputs, the one matching the source; a null source hides all
     * three. The method combo box and its parameter box are not touched here.
     */
    protected void initComponentsVisibility() {
        userGroupsDataGridBox.setVisible(getEditedEntity().getCandidateGroupsSource() == CandidateGroupsSource.USER_GROUPS);
        candidateGroupsExpressionField.setVisible(getEditedEntity().getCandidateGroupsSource() == CandidateGroupsSource.EXPRESSION);
        userGroupListProviderComboBox.setVisible(getEditedEntity().getCandidateGroupsSource() == CandidateGroupsSource.USER_GROUP_LIST_PROVIDER);
    }

    /**
     * A null source leaves every input empty. For USER_GROUPS the comma-separated codes are loaded
     * as entities; for the other two sources the stored value is put into the input as it is.
     */
    protected void initViewData() {
        if (getEditedEntity().getCandidateGroupsSource() == null) {
            return;
        }

        switch (getEditedEntity().getCandidateGroupsSource()) {
            case USER_GROUPS:
                List<UserGroup> userGroups = candidateGroupsValueToUserGroupList(getEditedEntity().getCandidateGroupsValue());
                userGroupsDc.setItems(userGroups);
                break;
            case EXPRESSION:
                UiComponentUtils.setValue(candidateGroupsExpressionField, getEditedEntity().getCandidateGroupsValue());
                break;
            case USER_GROUP_LIST_PROVIDER:
                UiComponentUtils.setValue(userGroupListProviderComboBox, getEditedEntity().getCandidateGroupsValue());
                break;
            default:
                break;
        }
    }

    /**
     * Runs on any change of the provider, user or programmatic. The old bean is removed from the
     * modeler first, then the helper rebuilds the method combo box and parameter box for the new
     * bean from the model's bean methods. A non-empty provider does not write the model here; that
     * happens once a method is chosen.
     */
    @Subscribe("userGroupListProviderComboBox")
    public void onUserGroupListProviderComboBoxComponentValueChange(AbstractField.ComponentValueChangeEvent<JmixComboBox<String>, String> event) {
        if (!Strings.isNullOrEmpty(event.getOldValue())) {
            modeler.removeSpringBean(new RemoveSpringBeanCmd(parentModelElementBusinessId, event.getOldValue()));
        }

        beanMethodModelHelper.initSpringBeanFields(userGroupListProviderMethodNameComboBox, userGroupListProviderMethodParamsBox,
                event.getValue(), getEditedEntity().getBeanMethods());

        // Clearing the provider clears both model values, so no stale call expression is left for
        // an unset bean.
        if (Strings.isNullOrEmpty(event.getValue())) {
            getEditedEntity().setCandidateGroupsValue(null);
            getEditedEntity().setCandidateGroups(null);
        }
    }

    /**
     * The expression is copied to both model fields on every typed change.
     */
    @Subscribe("candidateGroupsExpressionField")
    public void onCandidateGroupsExpressionFieldTypedValueChange(SupportsTypedValue.TypedValueChangeEvent<TypedTextField<String>, String> event) {
        updateCandidateGroupsValue();
    }

    /**
     * Only added or removed rows rewrite the value; other change types, such as a refresh from
     * setItems in initViewData, leave the stored value untouched.
     */
    @Subscribe(id = "userGroupsDc", target = Target.DATA_CONTAINER)
    protected void onUserGroupsDcCollectionChange(CollectionContainer.CollectionChangeEvent<UserGroup> event) {
        if (event.getChangeType() == CollectionChangeType.ADD_ITEMS || event.getChangeType() == CollectionChangeType.REMOVE_ITEMS) {
            updateCandidateGroupsValue();
        }
    }

    /**
     * Needs at least one selected row, since next() throws on an empty selection; with several
     * selected, only the first in iteration order is removed. The removal fires REMOVE_ITEMS,
     * which rewrites the value.
     */
    @Subscribe("userGroupsDataGrid.remove")
    public void onUserGroupsDataGridRemove(ActionPerformedEvent event) {
        userGroupsDc.getMutableItems().remove(userGroupsDataGrid.getSelectedItems().iterator().next());
    }

    @Subscribe("candidateGroupsSourceSelect")
    public void onCandidateGroupsSourceSelectComponentValueChange(AbstractField.ComponentValueChangeEvent<JmixSelect<CandidateGroupsSource>, CandidateGroupsSource> event) {
        // initComponentsVisibility does not hide the method combo box, so it is hidden here when
        // the source moves away from the provider.
        if (CandidateGroupsSource.USER_GROUP_LIST_PROVIDER.equals(event.getOldValue())
                && !CandidateGroupsSource.USER_GROUP_LIST_PROVIDER.equals(event.getValue())) {
            userGroupListProviderMethodNameComboBox.setVisible(false);
        }
    }

    /**
     * For USER_GROUPS the grid codes are joined with commas: rows "sales" and "hr" give
     * "sales,hr", and an empty grid gives an empty string. The provider source is not handled
     * here; updateAssignmentDetailsModel writes its values.
     */
    protected void updateCandidateGroupsValue() {
        CandidateGroupsSource candidateGroupsSource = getEditedEntity().getCandidateGroupsSource();
        if (candidateGroupsSource == CandidateGroupsSource.USER_GROUPS) {
            String value = userGroupsDc.getItems().stream()
                    .map(UserGroup::getCode)
                    .collect(Collectors.joining(","));
            getEditedEntity().setCandidateGroupsValue(value);
            getEditedEntity().setCandidateGroups(value);
        } else if (candidateGroupsSource == CandidateGroupsSource.EXPRESSION) {
            getEditedEntity().setCandidateGroupsValue(candidateGroupsExpressionField.getValue());
            getEditedEntity().setCandidateGroups(candidateGroupsExpressionField.getValue());
        }
    }

    /**
     * Splits the stored value on commas, so "sales,hr" becomes the codes "sales" and "hr", and
     * loads the groups with those codes. Codes with no matching group are dropped, and row order
     * comes from the query, which has no order by. A null or empty value yields an empty list.
     */
    protected List<UserGroup> candidateGroupsValueToUserGroupList(String value) {
        List<UserGroup> userGroups = new ArrayList<>();
        if (!Strings.isNullOrEmpty(value)) {
            List<String> groupCodes = Arrays.stream(value.split(",")).collect(Collectors.toList());
            userGroups = dataManager.load(UserGroup.class)
                    .query("select g from bpm_UserGroup g where g.code in :codes")
                    .parameter("codes", groupCodes)
                    .list();
        }
        return userGroups;
    }

    @Subscribe("userGroupListProviderMethodNameComboBox")
    public void onUserGroupListProviderMethodNameFieldValueChange(AbstractField.ComponentValueChangeEvent<JmixComboBox<MethodInfo>, MethodInfo> event) {
        MethodInfo methodInfo = event.getValue();
        String providerBeanName = userGroupListProviderComboBox.getValue();
        // A cleared method, or a method with no provider selected, only empties the parameter box;
        // the model and modeler are left as they are.
        if (methodInfo != null && !Strings.isNullOrEmpty(providerBeanName)) {
            String methodName = methodInfo.getName();
            List<BeanMethodParamModel> beanMethodParamModels = beanMethodModelHelper.getBeanMethodParamModels(providerBeanName, methodInfo,
                    getEditedEntity().getBeanMethods());
            String label = messages.getMessage("io.jmix.bpmflowui.view.modeler.properties.candidategroup/methodParams");
            // The parameter inputs are built only once the modeler returns the BPMN XML, while
            // updateAssignmentDetailsModel on the next statement runs at once with the current
            // parameter models.
            modeler.requestForBpmnXml().thenAccept(
                    bpmnXml -> beanMethodModelHelper.initBeanMethodParamsGroupBox(label, userGroupListProviderMethodParamsBox,
                            bpmnXml, beanMethodParamModels, getValueChangeEventConsumer(providerBeanName, methodName, beanMethodParamModels),
                            getValueChangeEventConsumer(providerBeanName, methodName, beanMethodParamModels))
            );
            updateAssignmentDetailsModel(providerBeanName, methodName, beanMethodParamModels);
        } else {
            userGroupListProviderMethodParamsBox.removeAll();
        }
    }

    /**
     * Reuses this view with the provider source removed from the choices, repeating the init and
     * before-show steps for an entity the caller passes in directly. The source property listener
     * from onBeforeShow is not added here.
     */
    public void removeProviderSource(AssignmentDetailsModel assignmentDetailsModel) {
        candidateGroupsSourceSelect.setItems(List.of(CandidateGroupsSource.EXPRESSION, CandidateGroupsSource.USER_GROUPS));
        setEntityToEdit(assignmentDetailsModel);
        initUserGroupListProviderComboBox();
        setShowSaveNotification(false);
        initViewData();
        initComponentsVisibility();
    }

    /**
     * One consumer is created per call, and the same kind is passed for both value change
     * callbacks of the parameter box, so any parameter edit rebuilds the bean method entry from
     * the shared parameter model list.
     */
    protected Consumer<AbstractField.ComponentValueChangeEvent> getValueChangeEventConsumer(String providerBeanName,
                                                                                                String methodName, List<BeanMethodParamModel> beanMethodParamModels) {
        return valueChangeEvent ->
                updateAssignmentDetailsModel(providerBeanName, methodName, beanMethodParamModels);
    }

    /**
     * With a null bean method list nothing changes, including the modeler. Otherwise the first
     * entry for the same bean name is removed and a fresh one appended, so each call leaves at
     * most one entry per bean name when the list had no duplicates. candidateGroupsValue keeps the
     * bean name and candidateGroups gets the call expression built by the helper; the modeler is
     * then told to create or update the bean with the same method and parameters.
     */
    protected void updateAssignmentDetailsModel(String providerBeanName, String methodName, List<BeanMethodParamModel> beanMethodParamModels) {
        if (getEditedEntity().getBeanMethods() == null) {
            return;
        }

        getEditedEntity().getBeanMethods().stream()
                .filter(beanMethodModel -> providerBeanName.equals(beanMethodModel.getBeanName()))
                .findFirst()
                .ifPresent(existedBeanMethod -> getEditedEntity().getBeanMethods().remove(existedBeanMethod));
        BeanMethodModel beanMethod = metadata.create(BeanMethodModel.class);
        beanMethod.setBeanName(providerBeanName);
        beanMethod.setMethodName(methodName);
        beanMethod.setMethodParams(beanMethodParamModels);
        getEditedEntity().getBeanMethods().add(beanMethod);
        getEditedEntity().setCandidateGroupsValue(providerBeanName);
        getEditedEntity().setCandidateGroups(beanMethodModelHelper.buildCallSpringBeanMethodExpression(providerBeanName,
                methodName, beanMethodParamModels));

        modeler.createOrUpdateSpringBean(new CreateOrUpdateSpringBeanCmd(parentModelElementBusinessId, providerBeanName,
                methodName, beanMethodParamModels));
    }
}
