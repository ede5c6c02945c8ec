/*
 * A detail view for editing one process variable whose save goes to the Flowable engine instead of
 * the database. At init the type combo box is filled. Before show, the entity-name combo box is
 * filled and a value editor is built from the stored type name. A type change clears the value and
 * either rebuilds the editor or waits for an entity name. Each editor copies its edits into the
 * item held by variableInstanceDc, and commitDelegate then writes that item with
 * RuntimeService.setVariableLocal.
 */
package io.jmix.bpmflowui.view.processvariable;

import com.google.common.collect.Sets;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.Route;

import io.jmix.bpm.data.outcome.OutcomesContainer;
import io.jmix.bpm.entity.FileDescription;
import io.jmix.bpm.entity.VariableInstanceData;
import io.jmix.bpmflowui.view.processinstance.OutcomesContainerDetailsProvider;
import io.jmix.core.Entity;
import io.jmix.core.MessageTools;
import io.jmix.core.Metadata;
import io.jmix.core.MetadataTools;
import io.jmix.core.SaveContext;
import io.jmix.core.metamodel.datatype.DatatypeRegistry;
import io.jmix.core.metamodel.model.MetaClass;
import io.jmix.core.metamodel.model.MetadataObject;
import io.jmix.flowui.Actions;
import io.jmix.flowui.UiComponents;
import io.jmix.flowui.action.multivaluepicker.MultiValueSelectAction;
import io.jmix.flowui.component.SupportsTypedValue;
import io.jmix.flowui.component.combobox.JmixComboBox;
import io.jmix.flowui.component.datepicker.TypedDatePicker;
import io.jmix.flowui.component.datetimepicker.TypedDateTimePicker;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.component.upload.FileUploadField;
import io.jmix.flowui.component.valuepicker.EntityPicker;
import io.jmix.flowui.component.valuepicker.JmixMultiValuePicker;
import io.jmix.flowui.kit.component.ComponentUtils;
import io.jmix.flowui.kit.component.upload.event.FileUploadSucceededEvent;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.DefaultMainViewParent;
import io.jmix.flowui.view.DialogMode;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.Install;
import io.jmix.flowui.view.MessageBundle;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.flowable.engine.RuntimeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;

@Route(value = "bpm/variableinstancedata", layout = DefaultMainViewParent.class)
@ViewController("bpm_VariableInstanceData.detail")
@ViewDescriptor("variable-instance-data-detail.xml")
@EditedEntityContainer("variableInstanceDc")
@DialogMode(width = "38em", height = "36em", resizable = true)
public class VariableInstanceDataDetail extends StandardDetailView<VariableInstanceData> {
    private static final Logger log = LoggerFactory.getLogger(VariableInstanceDataDetail.class);

    /**
     * Type names offered in the type combo box. createComponent also handles "integer" and
     * "outcomes-container", which are not offered here but still get an editor when the loaded
     * variable already carries them.
     */
    private static final List<String> TYPES_LIST = Arrays.asList(
            "string",
            "long",
            "double",
            "boolean",
            "date",
            "localdate",
            "localdatetime",
            "file-description",
            "entity",
            "entity-list"
    );

    /**
     * Types whose editor needs an entity class. When the stored value is null or an empty list
     * there is no instance to take the class from, so the entity-name combo box is shown instead.
     */
    private static final List<String> ENTITY_TYPES = Arrays.asList(
            "entity",
            "entity-list"
    );


    @Autowired
    protected RuntimeService runtimeService;
    @Autowired
    protected DatatypeRegistry datatypeRegistry;
    @Autowired
    protected MessageBundle messageBundle;
    @Autowired
    protected Metadata metadata;
    @Autowired
    private MessageTools messageTools;
    @Autowired
    private MetadataTools metadataTools;
    @Autowired
    protected UiComponents uiComponents;
    @Autowired
    protected Actions actions;
    @ViewComponent
    private JmixComboBox<String> typeNameComboBox;
    @ViewComponent
    private JmixComboBox entityNameComboBox;
    @ViewComponent
    private TypedTextField nameField;
    @ViewComponent
    private FormLayout valueComponentLayout;
    @ViewComponent
    private InstanceContainer<VariableInstanceData> variableInstanceDc;

    @Autowired
    private OutcomesContainerDetailsProvider outcomesContainerDetailsProvider;

    /**
     * Set only by setupForEditing. In this view its only effect is that setupValueComponent
     * focuses the new value editor.
     */
    protected boolean isEditing = false;

    /**
     * The type list is fixed, so it is set once when the view is created.
     */
    @Subscribe
    public void onInit(View.InitEvent event) {
        initTypeLookup();
    }

    /**
     * Runs once the opener has set the edited item, because both steps read variableInstanceDc.
     */
    @Subscribe
    public void onBeforeShow(View.BeforeShowEvent event) {
        initEntityNameLookup();
        initValueComponent();
    }

    protected void initTypeLookup() {
        typeNameComboBox.setItems(TYPES_LIST);
        typeNameComboBox.setRequired(true);
    }

    /**
     * Options are every JPA meta class that is not system-level, keyed by name and sorted by the
     * TreeMap. For example, a class named app_Order with caption Order is labelled "Order
     * (app_Order)".
     */
    protected void initEntityNameLookup() {
        Map<String, String> optionsMap = metadataTools.getAllJpaEntityMetaClasses().stream()
                .filter(metaClass -> !metadataTools.isSystemLevel(metaClass))
                .collect(Collectors.toMap(MetadataObject::getName,
                        metaClass ->
                                String.format("%s (%s)", messageTools.getEntityCaption(metaClass), metaClass.getName()),
                        (u, v) -> {
                            // Two meta classes with the same name stop the view with an exception
                            // rather than keeping one of the labels.
                            throw new IllegalStateException(String.format("Duplicate key %s", u));
                        },
                        TreeMap::new));
        entityNameComboBox.setItems(optionsMap.keySet());
        entityNameComboBox.setItemLabelGenerator(optionsMap::get);
        // Picking a name rebuilds the editor. The current type decides which one: "entity" gives a
        // single picker, and any other type gives a multi-value picker. Clearing the name leaves
        // the layout empty.
        entityNameComboBox.addValueChangeListener(event -> {
            valueComponentLayout.removeAll();
            if (event.getValue() != null) {
                MetaClass metaClass = metadata.getClass((String) event.getValue());

                Component component;
                if ("entity".equals(typeNameComboBox.getValue())) {
                    component = createEntityPickerField(metaClass);
                } else {
                    component = createValuesPickerField(metaClass);
                }
                setupValueComponent(component);
            }
        });
        entityNameComboBox.setRequired(true);
    }

    /**
     * Builds the editor for the item as it is now and is called again after a type change. A null
     * type name leaves the layout empty.
     */
    protected void initValueComponent() {
        valueComponentLayout.removeAll();
        VariableInstanceData variableInstance = variableInstanceDc.getItem();

        // An entity variable without a value, or with an empty list, has no instance to read its
        // class from, so the user must first pick the entity name; the value editor is built later
        // by the name listener.
        if (ENTITY_TYPES.contains(variableInstance.getTypeName()) && ObjectUtils.isEmpty(variableInstance.getValue())) {
            valueComponentLayout.removeAll();
            entityNameComboBox.setVisible(true);
        } else if (variableInstance.getTypeName() != null) {
            Component valueComponent = createComponent(variableInstance);
            if (valueComponent != null) {
                setupValueComponent(valueComponent);
            } else {
                createAndSetupInfoComponent();
            }
        }
    }

    /**
     * Shows a read-only message in the value slot when no editor exists for the variable's type.
     */
    protected void createAndSetupInfoComponent() {
        Div infoDiv = uiComponents.create(Div.class);
        infoDiv.setWidth("100%");
        infoDiv.setText(messageBundle.getMessage("variableInstanceDataEdit.cannotCreateEditComponent"));
        valueComponentLayout.addFormItem(infoDiv, messageBundle.getMessage("variableInstanceDataEdit.value"));
    }

    /**
     * Adds an editor to the layout and, for ordinary types, binds it both ways. The listener
     * copies each edit into the item, and the stored value is then loaded into the editor: typed
     * components take it through setTypedValue, others through setValue. The cast to HasSize
     * requires every editor passed here to support sizing.
     */
    protected void setupValueComponent(Component valueComponent) {
        VariableInstanceData variableInstance = variableInstanceDc.getItem();
        ((HasSize) valueComponent).setWidthFull();
        // File editors update their FileDescription themselves, and the outcomes editor is
        // read-only, so neither gets the generic binding.
        if (!"file-description".equals(variableInstance.getTypeName())
                && !"outcomes-container".equals(variableInstance.getTypeName())) {
            if (valueComponent instanceof HasValue) {
                ((HasValue) valueComponent).addValueChangeListener(e -> {
                    variableInstance.setValue(e.getValue());
                });
                if (variableInstance.getValue() != null && valueComponent instanceof SupportsTypedValue) {
                    ((SupportsTypedValue) valueComponent).setTypedValue(variableInstance.getValue());
                } else if (variableInstance.getValue() != null) {
                    ((HasValue) valueComponent).setValue(variableInstance.getValue());
                }
            }
        }

        valueComponentLayout.addFormItem(valueComponent, messageBundle.getMessage("variableInstanceDataEdit.value"));

        // Focus is given only when the view was opened through setupForEditing.
        if (isEditing && valueComponent instanceof Focusable) {
            ((Focusable) valueComponent).focus();
        }
    }

    /**
     * Maps a type name to a new, unbound editor. For example, "long" gives a text field with the
     * Long datatype, and "entity" gives a picker for the class of the stored instance. The default
     * case returns null so that the caller can show the notice instead.
     */
    protected Component createComponent(VariableInstanceData variableInstance) {
        String typeName = variableInstance.getTypeName();

        Component component;
        switch (typeName) {
            case "string":
                component = createTextField(String.class);
                break;
            case "long":
                component = createTextField(Long.class);
                break;
            case "integer":
                component = createTextField(Integer.class);
                break;
            case "double":
                component = createTextField(Double.class);
                break;
            case "date":
                component = createDateField("date");
                break;
            case "localdate":
                component = createDateField("localDate");
                break;
            case "localdatetime":
                component = createDateTimeField("localDateTime");
                break;
            case "boolean":
                component = uiComponents.create(Checkbox.class);
                break;
            case "file-description":
                component = createFileField((FileDescription) variableInstance.getValue());
                break;
            case "entity":
                // The value is the entity instance itself; initValueComponent only calls this when
                // that value is not empty.
                MetaClass entityMetaClass = metadata.getClass(variableInstance.getValue());
                component = createEntityPickerField(entityMetaClass);
                break;
            case "entity-list":
                // The entity class is taken from any element of the stored list. The list is not
                // empty here; initValueComponent only reaches this case when it holds an element.
                Object instance = ((Collection) variableInstance.getValue()).stream().findAny().orElse(null);
                MetaClass entityListMetaClass = metadata.getClass(instance);
                component = createValuesPickerField(entityListMetaClass);
                break;
            case "outcomes-container":
                component = createOutcomesContainerReadOnlyTextArea((OutcomesContainer) variableInstance.getValue());
                break;
            default:
                log.info("Unable to define component for typeName {}", typeName);
                component = null;
        }

        return component;
    }

    /**
     * The datatype is looked up by its registry id, which differs from the type name; for example,
     * "localdate" is passed here as "localDate".
     */
    protected Component createDateField(String datatypeName) {
        TypedDatePicker component = uiComponents.create(TypedDatePicker.class);
        component.setDatatype(datatypeRegistry.get(datatypeName));
        return component;
    }

    protected Component createDateTimeField(String datatypeName) {
        TypedDateTimePicker component = uiComponents.create(TypedDateTimePicker.class);
        component.setDatatype(datatypeRegistry.get(datatypeName));
        return component;
    }

    /**
     * The datatype is resolved from the Java class, so the field parses and formats its text as
     * that type.
     */
    protected TextField createTextField(Class clazz) {
        TypedTextField component = uiComponents.create(TypedTextField.class);
        component.setDatatype(datatypeRegistry.get(clazz));

        return component;
    }

    /**
     * Makes sure the item holds a FileDescription, creating an empty one if the value is null, so
     * that the upload listeners always have an object to change. A successful upload writes the
     * file name into it, and each change of content writes the bytes, which is why
     * setupValueComponent skips its own binding for this type.
     */
    protected Component createFileField(FileDescription fileDescription) {
        VariableInstanceData variableInstance = variableInstanceDc.getItem();
        variableInstance.setValue(fileDescription == null ? metadata.create(FileDescription.class) : fileDescription);
        FileDescription valueFileDescription = (FileDescription) variableInstance.getValue();
        FileUploadField fileUploadField = uiComponents.create(FileUploadField.class);
        fileUploadField.setClearButtonVisible(true);
        fileUploadField.setFileNameVisible(true);
        fileUploadField.setUploadText("");
        fileUploadField.setUploadIcon(ComponentUtils.convertToIcon(VaadinIcon.UPLOAD));
        fileUploadField.setClearButtonAriaLabel("");
        fileUploadField.setValue(valueFileDescription.getFileContent());
        fileUploadField.setFileName(valueFileDescription.getFileName());

        fileUploadField.addFileUploadSucceededListener(
                event -> {
                    fileUploadField.setFileName(((FileUploadSucceededEvent) event).getFileName());
                    valueFileDescription.setFileName(((FileUploadSucceededEvent) event).getFileName());
                });
        fileUploadField.addValueChangeListener(
                event -> valueFileDescription.setFileContent(event.getValue()));

        return fileUploadField;
    }

    /**
     * Single-entity picker with lookup and clear actions. The chosen instance becomes the variable
     * value through the listener added in setupValueComponent.
     */
    protected EntityPicker createEntityPickerField(MetaClass metaClass) {
        EntityPicker entityPicker = uiComponents.create(EntityPicker.class);
        entityPicker.setMetaClass(metaClass);
        entityPicker.addAction(actions.create("entity_lookup"));
        entityPicker.addAction(actions.create("entity_clear"));
        return entityPicker;
    }

    /**
     * The select action is tied to the entity name, so it offers only instances of the chosen
     * class. Clearing the picker can leave an empty list, which commitDelegate turns into null.
     */
    protected Component createValuesPickerField(MetaClass metaClass) {
        JmixMultiValuePicker<Entity> component =
                uiComponents.create(JmixMultiValuePicker.class);
        MultiValueSelectAction valuesSelectAction =
                (MultiValueSelectAction) actions.create("multi_value_select");
        valuesSelectAction.setEntityName(metaClass.getName());
        component.addAction(valuesSelectAction);
        component.addAction(actions.create("value_clear"));

        return component;
    }

    /**
     * Shows the container's description with one entry per line, since "\n" is the separator. It
     * is read-only, so there is no way to edit outcomes here.
     */
    protected TextArea createOutcomesContainerReadOnlyTextArea(OutcomesContainer outcomesContainer) {
        TextArea textArea = uiComponents.create(TextArea.class);
        textArea.setValue(outcomesContainerDetailsProvider.getOutcomesContainerDescription(outcomesContainer, "\n"));
        textArea.setHeight("6em");
        textArea.setReadOnly(true);

        return textArea;
    }

    /**
     * Called by the opener for an existing variable. The name is what commitDelegate passes as the
     * variable key, so locking it makes the save target the same variable.
     */
    public void setupForEditing() {
        nameField.setEnabled(false);
        isEditing = true;
    }

    /**
     * Replaces the normal save. Collections.EMPTY_LIST.equals is true for any empty List, so a
     * cleared entity-list value such as [] is stored as null. The returned set reports the item as
     * the saved entity.
     */
    @Install(target = Target.DATA_CONTEXT)
    protected Set<Object> commitDelegate(SaveContext saveContext) {
        VariableInstanceData variableInstanceData = variableInstanceDc.getItem();
        if (Collections.EMPTY_LIST.equals(variableInstanceData.getValue())) {
            variableInstanceData.setValue(null);
        }

        // Sets the variable in the local scope of the execution identified by the item's execution
        // id, under the item's name.
        runtimeService.setVariableLocal(variableInstanceData.getExecutionId(), variableInstanceData.getName(), variableInstanceData.getValue());
        return Sets.newHashSet(variableInstanceData);
    }

    /**
     * A new type makes the old value meaningless, so it is cleared first. Entity types reset the
     * entity name to null, which makes its listener clear the editor until a name is picked. Other
     * types hide the name box and rebuild the editor from the new type.
     */
    @Subscribe(id = "variableInstanceDc", target = Target.DATA_CONTAINER)
    public void onVariableInstanceDcItemPropertyChange(InstanceContainer.ItemPropertyChangeEvent<VariableInstanceData> event) {
        if ("typeName".equals(event.getProperty())) {
            event.getItem().setValue(null);
            if (ENTITY_TYPES.contains(event.getValue())) {
                valueComponentLayout.removeAll();
                entityNameComboBox.setVisible(true);
                entityNameComboBox.setValue(null);
            } else {
                entityNameComboBox.setValue(null);
                entityNameComboBox.setVisible(false);
                initValueComponent();
            }
        }
    }

}
