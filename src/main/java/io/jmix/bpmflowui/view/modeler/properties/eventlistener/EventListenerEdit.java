/*
 * Detail dialog for a Flowable event listener. On init it fills the class-name, entity-type and
 * event pickers from class-path scans or fixed lists. Before show it picks the implementation type
 * from whether the entity has a delegate expression, loads the stored comma-separated events into
 * the multi-select, and loads the delegate-expression options. Switching the type shows one field,
 * hides the other and nulls the hidden one's property on the entity. Listeners write event and
 * delegate-expression edits straight back to the edited entity.
 */
package io.jmix.bpmflowui.view.modeler.properties.eventlistener;

import com.google.common.base.Strings;
import com.vaadin.flow.component.AbstractField;

import io.jmix.bpm.scanner.ClassPathScanner;
import io.jmix.bpm.scanner.DelegateClassInfo;
import io.jmix.bpmflowui.model.EventListenerModel;
import io.jmix.bpmflowui.util.BpmModelerUiUtils;
import io.jmix.bpmflowui.view.modeler.properties.executionlistener.ExecutionListenerEdit;
import io.jmix.core.Messages;
import io.jmix.flowui.component.combobox.JmixComboBox;
import io.jmix.flowui.component.multiselectcombobox.JmixMultiSelectComboBox;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

@ViewController("bpm_EventListenerModel.detail")
@ViewDescriptor("event-listener-model-detail-view.xml")
@EditedEntityContainer("eventListenerDc")
public class EventListenerEdit extends StandardDetailView<EventListenerModel> {

    /**
     * Keys of the type lookup; their labels come from the ExecutionListenerEdit message bundle.
     */
    public static final String CLASS_TYPE = "class";
    public static final String EXPRESSION_DELEGATE = "expressionDelegate";

    @Autowired
    protected ClassPathScanner classPathScanner;
    @Autowired
    protected Messages messages;

    @ViewComponent
    protected JmixComboBox<String> classNameField;
    @ViewComponent
    protected JmixComboBox<String> entityTypeComboBox;
    @ViewComponent
    private JmixComboBox<String> typeLookup;
    @ViewComponent
    private JmixComboBox<String> delegateExpressionField;
    @ViewComponent
    protected JmixMultiSelectComboBox<String> eventMultiSelectComboBox;

    /**
     * Bean names of FlowableEventListener implementations mapped to their class names; only the
     * keys are used here, as delegate-expression options.
     */
    protected Map<String, String> delegateExpressionBeansWithImplClassNames = new LinkedHashMap<>();

    @Subscribe
    public void onInit(InitEvent event) {
        classNameField.setItems(getClassNameItems());
        entityTypeComboBox.setItems(getEntityTypeItems());
        // Items stay raw entity-type keys; each label is looked up under that key in this view's
        // messages.
        entityTypeComboBox.setItemLabelGenerator(key -> messages.getMessage(EventListenerEdit.class, key));
        eventMultiSelectComboBox.setItems(getEventsItems());
        setShowSaveNotification(false);
    }

    @Subscribe
    public void onBeforeShow(BeforeShowEvent event) {
        initTypeLookupField();
        initializeEventMultiSelectComboBox();
        initDelegateExpressionField(getEditedEntity());
    }

    public void initTypeLookupField() {
        typeLookup.setItems(getTypeLookupOptionsMap().keySet());
        // A key missing from the map is shown as itself; the map is rebuilt on every label call.
        typeLookup.setItemLabelGenerator(item -> getTypeLookupOptionsMap().getOrDefault(item, item));

        EventListenerModel entity = getEditedEntity();

        // A delegate expression with text wins, and an entity with neither set defaults to class.
        // Setting the value fires the listener below, which nulls the other property, so an entity
        // loaded with both keeps only the delegate expression.
        if (StringUtils.hasText(entity.getDelegateExpression())) {
            typeLookup.setValue(EXPRESSION_DELEGATE);
        } else {
            typeLookup.setValue(CLASS_TYPE);
        }
    }

    @Subscribe("typeLookup")
    public void onTypeLookupComponentValueChange(final AbstractField.ComponentValueChangeEvent<JmixComboBox<String>, String> event) {
        switch (event.getValue()) {
            case CLASS_TYPE:
                classNameField.setVisible(true);
                delegateExpressionField.setVisible(false);
                delegateExpressionField.clear();

                // Nulling the property as well as clearing the field keeps the entity from holding
                // both a class name and a delegate expression.
                getEditedEntity().setDelegateExpression(null);
                break;
            case EXPRESSION_DELEGATE:
                delegateExpressionField.setVisible(true);
                classNameField.setVisible(false);
                classNameField.clear();

                getEditedEntity().setClassName(null);
                break;
            default:
                // Only the two keys from getTypeLookupOptionsMap are set as items, so any other
                // value ends here.
                throw new IllegalStateException("Unknown type [%s]".formatted(event.getValue()));
        }
    }

    protected void initDelegateExpressionField(EventListenerModel model) {
        delegateExpressionBeansWithImplClassNames.putAll(classPathScanner
                .getBeanNamesWithImplementingClassNames(FlowableEventListener.class));

        // Each bean name is wrapped as an expression; bean myListener becomes option
        // ${myListener}.
        List<String> optionsList = delegateExpressionBeansWithImplClassNames.keySet().stream()
                .map(beanName -> "${" + beanName + "}")
                .collect(Collectors.toList());

        delegateExpressionField.setItems(optionsList);

        // Set value to field in this way in order to set delegate expression for cases
        // when there is no such option in options list.
        BpmModelerUiUtils.setAbsentValueInItems(delegateExpressionField, model.getDelegateExpression());

        // Both listeners write directly to the entity: the first for values picked or cleared, the
        // second for custom text typed that is not in the list.
        delegateExpressionField.addValueChangeListener(event -> model.setDelegateExpression(event.getValue()));

        delegateExpressionField.addCustomValueSetListener(event -> model.setDelegateExpression(event.getDetail()));
    }

    protected void initializeEventMultiSelectComboBox() {
        if (!Strings.isNullOrEmpty(getEditedEntity().getEvents())) {
            // Stored events are one comma-separated string, so TASK_CREATED,TASK_COMPLETED becomes
            // two selected items; parts are not trimmed.
            List<String> events = List.of(getEditedEntity().getEvents().split(","));
            eventMultiSelectComboBox.setValue(events);
        }
    }

    @Subscribe("eventMultiSelectComboBox")
    public void onEventSelectLookupComponentValueChange(AbstractField.ComponentValueChangeEvent<JmixMultiSelectComboBox<String>, Set<String>> event) {
        // An empty selection stores null rather than an empty string, matching the null-or-empty
        // check used on load.
        if (event.getValue().isEmpty()) {
            getEditedEntity().setEvents(null);
        } else {
            // Joined with commas in the set's iteration order, the reverse of the split on load.
            getEditedEntity().setEvents(String.join(",", event.getValue()));
        }
    }

    protected List<String> getClassNameItems() {
        // Class names the scanner finds for the Flowable event-listener delegate type, sorted
        // alphabetically for the class-name combo box.
        return classPathScanner.getClassNamesImplementingInterface(DelegateClassInfo.DelegateClassInfoType.FLOWABLE_EVENT_LISTENER)
                .stream()
                .sorted()
                .toList();
    }

    protected Map<String, String> getTypeLookupOptionsMap() {
        Map<String, String> options = new LinkedHashMap<>();
        // Labels are shared with the execution-listener editor, so both dialogs name the two types
        // the same way.
        options.put(CLASS_TYPE, messages.getMessage(ExecutionListenerEdit.class, "javaClass"));
        options.put(EXPRESSION_DELEGATE, messages.getMessage(ExecutionListenerEdit.class, "delegateExpression"));

        return options;
    }

    protected List<String> getEntityTypeItems() {
        // The Flowable entity types are the stored values; their messages are only the labels.
        return List.of("task", "execution", "process-instance", "process-definition", "job",
                "attachment", "comment", "identity-link");
    }

    protected List<String> getEventsItems() {
        // Event type names offered in the multi-select; the stored value is a comma-joined subset
        // of these strings.
        return List.of(
                "ENGINE_CREATED",
                "ENGINE_CLOSED",
                "ENTITY_CREATED",
                "ENTITY_INITIALIZED",
                "ENTITY_UPDATED",
                "ENTITY_DELETED",
                "ENTITY_SUSPENDED",
                "ENTITY_ACTIVATED",
                "JOB_EXECUTION_SUCCESS",
                "JOB_EXECUTION_FAILURE",
                "JOB_RETRIES_DECREMENTED",
                "TIMER_SCHEDULED",
                "TIMER_FIRED",
                "JOB_CANCELED",
                "ACTIVITY_STARTED",
                "ACTIVITY_COMPLETED",
                "ACTIVITY_CANCELLED",
                "ACTIVITY_SIGNALED",
                "ACTIVITY_MESSAGE_RECEIVED",
                "ACTIVITY_MESSAGE_WAITING",
                "ACTIVITY_MESSAGE_CANCELLED",
                "ACTIVITY_ERROR_RECEIVED",
                "UNCAUGHT_BPMN_ERROR",
                "ACTIVITY_COMPENSATE",
                "MULTI_INSTANCE_ACTIVITY_STARTED",
                "MULTI_INSTANCE_ACTIVITY_COMPLETED",
                "MULTI_INSTANCE_ACTIVITY_CANCELLED",
                "VARIABLE_CREATED",
                "VARIABLE_UPDATED",
                "VARIABLE_DELETED",
                "TASK_ASSIGNED",
                "TASK_CREATED",
                "TASK_COMPLETED",
                "PROCESS_CREATED",
                "PROCESS_STARTED",
                "PROCESS_COMPLETED",
                "PROCESS_COMPLETED_WITH_TERMINATE_END_EVENT",
                "PROCESS_CANCELLED",
                "MEMBERSHIP_CREATED",
                "MEMBERSHIP_DELETED",
                "MEMBERSHIPS_DELETED"
        );
    }
}
