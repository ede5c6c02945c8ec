package io.jmix.bpmflowui.view.modeler.properties.extensionproperties;

import com.google.common.base.Strings;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.button.Button;

import io.jmix.bpmflowui.model.ExtensionPropertyModel;
import io.jmix.bpmflowui.model.HasExtensionProperties;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.BpmnModeler;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateExtensionElementCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.RemoveExtensionElementsCmd;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.model.CollectionChangeType;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.view.StandardListView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension properties (name and value) of an element. Every add or remove rewrites them all
 * in the modeler, in the list's order.
 */
@ViewController("bpm_ExtensionPropertiesFragment")
@ViewDescriptor("extension-properties-fragment.xml")
public class ExtensionPropertiesFragment extends StandardListView<ExtensionPropertyModel> {

    @ViewComponent
    protected CollectionContainer<ExtensionPropertyModel> extensionPropertiesDc;
    @ViewComponent
    protected TypedTextField<String> propertyNameField;
    @ViewComponent
    protected TypedTextField<String> propertyValueField;

    protected BpmnModeler modeler;
    protected HasExtensionProperties parentModelElement;

    public void setModeler(BpmnModeler modeler) {
        this.modeler = modeler;
    }

    public void setParentModelElement(HasExtensionProperties parentModelElement) {
        this.parentModelElement = parentModelElement;
        // setItems raises a REFRESH change, which the listener skips, so loading does not rewrite
        // the modeler.
        extensionPropertiesDc.setItems(parentModelElement.getExtensionProperties());
    }

    @Subscribe("addBtn")
    protected void onAddBtnClick(ClickEvent<Button> event) {
        // An entry without a name is ignored; the value may be empty.
        if (Strings.isNullOrEmpty(propertyNameField.getValue())) {
            return;
        }
        ExtensionPropertyModel property = new ExtensionPropertyModel();
        property.setName(propertyNameField.getValue());
        property.setValue(propertyValueField.getValue());
        // Adding raises an ADD change, which rewrites the properties in the modeler.
        extensionPropertiesDc.getMutableItems().add(property);
        propertyNameField.clear();
        propertyValueField.clear();
    }

    @Subscribe(id = "extensionPropertiesDc", target = Target.DATA_CONTAINER)
    protected void onExtensionPropertiesDcCollectionChange(
            CollectionContainer.CollectionChangeEvent<ExtensionPropertyModel> event) {
        // Only additions and removals rewrite the modeler; refreshes are skipped.
        if (event.getChangeType() == CollectionChangeType.REFRESH) {
            return;
        }
        // The element is addressed by its current id, so setParentModelElement must have been
        // called before any change.
        String businessId = parentModelElement.getBusinessId();
        // Everything is removed and then recreated, so the modeler matches the list and its order.
        // For example, removing "a" from [a, b] leaves only b.
        modeler.removeExtensionElements(new RemoveExtensionElementsCmd(businessId, "flowable:Property"));
        for (ExtensionPropertyModel property : extensionPropertiesDc.getItems()) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("name", property.getName());
            properties.put("value", property.getValue());
            modeler.createOrUpdateExtensionElement(
                    new CreateOrUpdateExtensionElementCmd(businessId, "flowable:Property", properties, true));
        }
    }
}
