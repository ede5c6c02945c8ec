/*
 * Edits one execution listener model in a dialog. Before the view shows, it builds the fields
 * fragment, collects execution-listener and Java-delegate class info and bean names from the class
 * path scanner, and fills the event, type, class name and delegate expression combo boxes from the
 * edited entity. The type combo box chooses which of the three implementation inputs is visible,
 * and switching it clears all three values on the entity. A change of className or
 * delegateExpression on the data container re-initializes the fields fragment for the matching
 * class. Saving copies the fragment's rows into the entity before closing.
 */
package io.jmix.bpmflowui.view.modeler.properties.executionlistener;

import com.google.common.base.Strings;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.TextField;

import io.jmix.bpm.scanner.ClassPathScanner;
import io.jmix.bpm.scanner.DelegateClassInfo;
import io.jmix.bpmflowui.model.ExecutionListenerModel;
import io.jmix.bpmflowui.util.BpmModelerUiUtils;
import io.jmix.bpmflowui.view.modeler.impl.FragmentCreator;
import io.jmix.bpmflowui.view.modeler.properties.field.FieldsFragment;
import io.jmix.flowui.component.combobox.JmixComboBox;
import io.jmix.flowui.kit.action.ActionPerformedEvent;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.DialogMode;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.MessageBundle;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.flowable.engine.delegate.ExecutionListener;
import org.flowable.engine.delegate.JavaDelegate;
import org.springframework.beans.factory.annotation.Autowired;

@ViewController("bpm_ExecutionListenerModel.edit")
@ViewDescriptor("execution-listener-edit.xml")
@EditedEntityContainer("executionListenerDc")
@DialogMode(height = "AUTO", width = "AUTO")
public class ExecutionListenerEdit extends StandardDetailView<ExecutionListenerModel> {
    @Autowired
    protected ClassPathScanner classPathScanner;
    @Autowired
    protected MessageBundle messageBundle;
    @Autowired
    protected FragmentCreator fragmentCreator;

    @ViewComponent
    protected InstanceContainer<ExecutionListenerModel> executionListenerDc;
    @ViewComponent
    protected TextField expressionField;
    @ViewComponent
    protected JmixComboBox<String> delegateExpressionField;
    @ViewComponent
    protected JmixComboBox<String> eventLookup;
    @ViewComponent
    protected JmixComboBox<String> typeLookup;
    @ViewComponent
    protected JmixComboBox<String> classNameLookup;
    @ViewComponent
    protected Div fieldsFragmentContainer;

    /**
     * Filled in onBeforeShow before the lookups are initialized; initClassNameLookup and the
     * property-change handler both read it, so the scan must come first.
     */
    protected List<DelegateClassInfo> delegateClassInfoList = new ArrayList<>();
    /**
     * Maps bean name to implementing class name, in scan order. A bean found for both interfaces
     * keeps one entry, holding the class name from the later JavaDelegate scan.
     */
    protected Map<String, String> delegateExpressionBeansWithImplClassNames = new LinkedHashMap<>();

    protected FieldsFragment fieldsFragment;


    @Subscribe
    protected void onBeforeShow(View.BeforeShowEvent event) {
        // Runs first so that fieldsFragment is non-null whenever the container's property-change
        // handler calls it.
        initFragment();

        delegateClassInfoList.addAll(classPathScanner.getDelegateClassInfoList(DelegateClassInfo.DelegateClassInfoType.EXECUTION_LISTENER));

        delegateClassInfoList.addAll(classPathScanner.getDelegateClassInfoList(DelegateClassInfo.DelegateClassInfoType.JAVA_DELEGATE));

        // Must follow the two scans above, because it builds its options from
        // delegateClassInfoList.
        initClassNameLookup();
        initDelegateExpressionField();

        initEventLookup();

        initTypeLookup();

        setShowSaveNotification(false);
    }

    protected void initFragment() {
        fieldsFragment = fragmentCreator.createList(FieldsFragment.class);
        fieldsFragmentContainer.add(fieldsFragment);
        fieldsFragment.setData(getEditedEntity().getFields());
    }

    protected void initEventLookup() {
        eventLookup.setItems(getEventLookupOptionsList());
        BpmModelerUiUtils.setAbsentValueInItems(eventLookup, getEditedEntity().getEvent());
        // A new listener without an event defaults to "start"; setting the value fires
        // onEventLookupComponentValueChange, which writes "start" into the entity.
        if (Strings.isNullOrEmpty(executionListenerDc.getItem().getEvent())) {
            eventLookup.setValue("start");
        }
    }

    protected void initTypeLookup() {
        typeLookup.setItems(getTypeLookupOptionsMap().keySet());
        // Items are the keys "class", "expression" and "delegateExpression", shown with their
        // localized labels from the same map.
        typeLookup.setItemLabelGenerator(BpmModelerUiUtils.labelGenerator(getTypeLookupOptionsMap()));
        String initialType = evaluateInitialTypeValue();
        typeLookup.setValue(initialType);
        initFieldsVisibility(initialType);
        // Added after the initial setValue, so the first selection does not clear the loaded
        // values. A later switch nulls all three, so the entity keeps only the kind the user
        // picks.
        typeLookup.addValueChangeListener(event -> {
            executionListenerDc.getItem().setClassName(null);
            executionListenerDc.getItem().setExpression(null);
            executionListenerDc.getItem().setDelegateExpression(null);
            initFieldsVisibility(event.getValue());
        });
    }

    protected void initClassNameLookup() {
        List<String> optionsList = delegateClassInfoList.stream().map(DelegateClassInfo::getClassName).collect(Collectors.toList());
        classNameLookup.setItems(optionsList);
        BpmModelerUiUtils.setAbsentValueInItems(classNameLookup, getEditedEntity().getClassName());
        classNameLookup.addValueChangeListener(event ->
                executionListenerDc.getItem().setClassName(event.getValue()));
    }

    protected void initDelegateExpressionField() {
        delegateExpressionBeansWithImplClassNames.putAll(classPathScanner.getBeanNamesWithImplementingClassNames(ExecutionListener.class));
        delegateExpressionBeansWithImplClassNames.putAll(classPathScanner.getBeanNamesWithImplementingClassNames(JavaDelegate.class));
        // Each bean is offered as an expression, for example bean "myListener" becomes
        // "${myListener}"; the property-change handler strips this wrapping again.
        List<String> optionsList = delegateExpressionBeansWithImplClassNames.keySet().stream().map(beanName -> "${" + beanName + "}").collect(Collectors.toList());
        delegateExpressionField.setItems(optionsList);
        BpmModelerUiUtils.setAbsentValueInItems(delegateExpressionField, getEditedEntity().getDelegateExpression());
        delegateExpressionField.addValueChangeListener(event ->
                executionListenerDc.getItem().setDelegateExpression(event.getValue()));
    }

    /**
     * Expression takes precedence over delegate expression, and "class" is the default when both
     * are empty, which includes every new listener.
     */
    protected String evaluateInitialTypeValue() {
        String typeValue = "class";
        if (!Strings.isNullOrEmpty(executionListenerDc.getItem().getExpression())) {
            typeValue = "expression";
        } else if (!Strings.isNullOrEmpty(executionListenerDc.getItem().getDelegateExpression())) {
            typeValue = "delegateExpression";
        }
        return typeValue;
    }

    protected List<String> getEventLookupOptionsList() {
        return Arrays.asList("start", "end", "take");
    }

    protected Map<String, String> getTypeLookupOptionsMap() {
        Map<String, String> options = new LinkedHashMap<>();
        options.put("class", messageBundle.getMessage("javaClass"));
        options.put("expression", messageBundle.getMessage("expression"));
        options.put("delegateExpression", messageBundle.getMessage("delegateExpression"));
        return options;
    }

    /**
     * For a known type exactly one input is visible; for null, none is.
     */
    protected void initFieldsVisibility(String type) {
        classNameLookup.setVisible("class".equals(type));
        expressionField.setVisible("expression".equals(type));
        delegateExpressionField.setVisible("delegateExpression".equals(type));
    }

    @Subscribe("eventLookup")
    public void onEventLookupComponentValueChange(AbstractField.ComponentValueChangeEvent<JmixComboBox<String>, String> event) {
        getEditedEntity().setEvent(event.getValue());
    }

    @Subscribe("classNameLookup")
    public void onClassNameLookupComponentValueChange(AbstractField.ComponentValueChangeEvent<JmixComboBox<String>, String> event) {
        getEditedEntity().setClassName(event.getValue());
    }

    @Subscribe("delegateExpressionField")
    public void onDelegateExpressionFieldComponentValueChange(AbstractField.ComponentValueChangeEvent<JmixComboBox<String>, String> event) {
        getEditedEntity().setDelegateExpression(event.getValue());
    }

    @Subscribe(id = "executionListenerDc", target = Target.DATA_CONTAINER)
    protected void onExecutionListenerDcItemPropertyChange(InstanceContainer.ItemPropertyChangeEvent<ExecutionListenerModel> event) {
        // The class name is matched against delegateClassInfoList so the fragment can offer that
        // class's fields.
        if ("className".equals(event.getProperty())) {
            fieldsFragment.initForDelegateClassInfo(delegateClassInfoList, event.getValue());
        } else if ("delegateExpression".equals(event.getProperty())) {
            String eventValue = event.getValue();
            // A null or empty value leaves the fragment unchanged, as happens when a type switch
            // clears the delegate expression.
            if (Strings.isNullOrEmpty(eventValue)) {
                return;
            }
            // strip the surrounding "${" and "}"
            String beanName = eventValue.substring(2, eventValue.length() - 1);
            // For "${myListener}" the bean name is "myListener"; a name missing from the map
            // yields a null class name, which is passed on as is.
            String implClassName = delegateExpressionBeansWithImplClassNames.get(beanName);
            fieldsFragment.initForDelegateClassInfo(delegateClassInfoList, implClassName);
        }
    }

    @Subscribe("saveAction")
    public void onSaveAction(ActionPerformedEvent event) {
        // The fragment holds the field rows separately, so they must be copied into the entity
        // before closeWithSave, or they would not be saved.
        getEditedEntity().setFields(fieldsFragment.getItems());
        closeWithSave();
    }
}
