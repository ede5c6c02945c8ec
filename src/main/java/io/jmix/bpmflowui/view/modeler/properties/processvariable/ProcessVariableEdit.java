/*
 * Detail view that edits a process variable: its type, plus, for entity-like or enum types, an
 * extra setting stored as a named entry in the variable's properties list. On init it fills the
 * three selects: type options from the helper, sorted entity names from JPA non-system metadata
 * classes, and enum class names. On before-show it sets select visibility and initial values from
 * the item and then attaches listeners. Changing the entity name or enum class select adds,
 * updates or removes the matching "entityName" or "enumClass" entry through propertiesDc. Changing
 * the type clears the entity select and recomputes which selects are visible; the save
 * notification is turned off.
 */
package io.jmix.bpmflowui.view.modeler.properties.processvariable;

import com.google.common.base.Strings;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.select.Select;

import io.jmix.bpmflowui.model.ProcessVariableModel;
import io.jmix.bpmflowui.model.ProcessVariablePropertyModel;
import io.jmix.bpmflowui.util.BpmModelerUiUtils;
import io.jmix.bpmflowui.util.ModelerPropsPanelUiHelper;
import io.jmix.core.MessageTools;
import io.jmix.core.Metadata;
import io.jmix.core.MetadataTools;
import io.jmix.core.metamodel.model.MetadataObject;
import io.jmix.flowui.component.select.JmixSelect;
import io.jmix.flowui.kit.component.ComponentUtils;
import io.jmix.flowui.model.CollectionPropertyContainer;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@ViewController("bpm_ProcessVariableModel.detail")
@ViewDescriptor("process-variable-model-detail-view.xml")
@EditedEntityContainer("processVariableDc")
public class ProcessVariableEdit extends StandardDetailView<ProcessVariableModel> {

    /**
     * Type values for which the entity select is shown; "platformEnum" is the value that shows the
     * enum select instead.
     */
    protected static final String TYPE_ENTITY = "entity";
    protected static final String TYPE_ENTITY_LIST = "entity-list";

    /**
     * Property name compared against processVariableDc change events to detect that the type was
     * changed.
     */
    protected static final String PROPERTY_TYPE = "type";

    @Autowired
    protected ModelerPropsPanelUiHelper modelerPropsPanelUiHelper;
    @Autowired
    protected Metadata metadata;
    @Autowired
    protected MetadataTools metadataTools;
    @Autowired
    protected MessageTools messageTools;

    @ViewComponent
    protected InstanceContainer<ProcessVariableModel> processVariableDc;
    @ViewComponent
    protected CollectionPropertyContainer<ProcessVariablePropertyModel> propertiesDc;
    @ViewComponent
    protected JmixSelect<String> typeSelect;
    @ViewComponent
    protected JmixSelect<String> entityNameSelect;
    @ViewComponent
    protected JmixSelect<String> enumClassSelect;

    @Subscribe
    protected void onInit(View.InitEvent event) {
        // Item lists are filled once at init, before the edited variable's values are set into the
        // selects in onBeforeShow.
        initEntityNameSelectItems();
        initEnumClassSelect();
        initTypeSelectItems();

        setShowSaveNotification(false);
    }

    @Subscribe
    protected void onBeforeShow(View.BeforeShowEvent event) {
        initFieldsVisibility(processVariableDc.getItem());
        initEntityNameLookupField(processVariableDc.getItem());
        initEnumClassLookupField(processVariableDc.getItem());

        // Registered only after the initial values are set. On a type change the entity select is
        // emptied, which fires its own listener and removes an existing "entityName" entry. For
        // example, switching from "entity" to a type outside the entity and enum cases drops that
        // entry and hides the entity select.
        processVariableDc.addItemPropertyChangeListener(propertyChangeEvent -> {
            if (PROPERTY_TYPE.equals(propertyChangeEvent.getProperty())) {
                entityNameSelect.setValue(entityNameSelect.getEmptyValue());
                initFieldsVisibility(propertyChangeEvent.getItem());
            }
        });
    }

    protected Map<String, String> getProcessVariableTypeOptionsMap() {
        return modelerPropsPanelUiHelper.getProcessVariableTypesOptionsMap();
    }

    protected void initFieldsVisibility(ProcessVariableModel processVariable) {
        String type = processVariable.getType();
        // A null type matches neither list element nor "platformEnum", so both extra selects stay
        // hidden.
        entityNameSelect.setVisible(Arrays.asList(TYPE_ENTITY, TYPE_ENTITY_LIST).contains(type));
        enumClassSelect.setVisible("platformEnum".equals(type));
    }

    protected void initEntityNameLookupField(ProcessVariableModel processVariable) {
        // The stored value is set before the listener is added, so loading it does not run the
        // listener and write it back into the properties list.
        entityNameSelect.setValue(processVariable.getPropertiesMap().get("entityName"));
        entityNameSelect.addValueChangeListener(createProcessVariablePropertyValueChangeListener("entityName"));
    }

    protected void initEnumClassLookupField(ProcessVariableModel processVariable) {
        enumClassSelect.setValue(processVariable.getPropertiesMap().get("enumClass"));
        enumClassSelect.addValueChangeListener(createProcessVariablePropertyValueChangeListener("enumClass"));
    }

    protected void initTypeSelectItems() {
        ComponentUtils.setItemsMap(typeSelect, getProcessVariableTypeOptionsMap());
    }

    protected void initEntityNameSelectItems() {
        // The TreeMap keeps options sorted by entity name, and each label is "caption (name)". A
        // name that maps to two classes throws IllegalStateException instead of letting one entry
        // silently replace the other.
        Map<String, String> optionsMap = metadata.getClasses().stream()
                .filter(metaClass -> metadataTools.isJpaEntity(metaClass)
                        && !metadataTools.isSystemLevel(metaClass))
                .collect(Collectors.toMap(MetadataObject::getName,
                        metaClass -> String.format("%s (%s)", messageTools.getEntityCaption(metaClass), metaClass.getName()),
                        (u, v) -> {
                            throw new IllegalStateException(String.format("Duplicate key %s", u));
                        },
                        TreeMap::new));

        // The items are the raw entity names; the label generator looks each one up in optionsMap
        // to show its caption form.
        entityNameSelect.setItems(optionsMap.keySet());
        entityNameSelect.setItemLabelGenerator(BpmModelerUiUtils.labelGenerator(optionsMap));
    }

    protected void initEnumClassSelect() {
        // Items are the fully qualified names of the enums reported by metadataTools, in the order
        // returned, with no separate labels.
        List<String> optionsList = metadataTools.getAllEnums().stream()
                .map(Class::getName)
                .collect(Collectors.toList());

        enumClassSelect.setItems(optionsList);
    }

    protected HasValue.ValueChangeListener<? super AbstractField.ComponentValueChangeEvent<Select<String>, String>>
    createProcessVariablePropertyValueChangeListener(String propertyName) {

        // The listener finds the entry whose name equals propertyName. A null or empty value
        // removes an existing entry and stops. Otherwise an entry is created if missing and its
        // value is set. For example, choosing an entity when no "entityName" entry exists adds one
        // named "entityName" that holds the chosen entity name.
        return event -> {
            String value = event.getValue();
            // A variable may come without a properties list; creating one keeps the stream below
            // from failing on null.
            if (getEditedEntity().getProperties() == null) {
                getEditedEntity().setProperties(new ArrayList<>());
            }

            ProcessVariablePropertyModel processVariableProperty = getEditedEntity().getProperties().stream()
                    .filter(property -> propertyName.equals(property.getName()))
                    .findAny()
                    .orElse(null);

            if (Strings.isNullOrEmpty(value) && processVariableProperty != null) {
                // Removal goes through propertiesDc like the add below, and the return keeps the
                // removed entry from being recreated with the empty value.
                propertiesDc.getMutableItems().remove(processVariableProperty);
                return;
            }

            if (processVariableProperty == null) {
                processVariableProperty = metadata.create(ProcessVariablePropertyModel.class);
                processVariableProperty.setName(propertyName);

                // New entries are added through propertiesDc too, so the table shows them.
                propertiesDc.getMutableItems().add(processVariableProperty);
            }

            // Reached for both new and existing entries, so an existing entry is updated in place
            // rather than duplicated.
            processVariableProperty.setValue(value);
        };
    }
}
