package io.jmix.bpmflowui.view.inputdialogform;

import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import io.jmix.bpm.data.form.FormOutputVariable;
import io.jmix.core.metamodel.datatype.DatatypeRegistry;
import io.jmix.flowui.UiComponents;
import io.jmix.flowui.component.SupportsTypedValue;
import io.jmix.flowui.component.checkbox.JmixCheckbox;
import io.jmix.flowui.component.textfield.TypedTextField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The input fields of the input-dialog forms: one per output variable, its id being the variable
 * name.
 */
@Component("bpm_OutputVariableFields")
public class OutputVariableFields {

    @Autowired
    protected UiComponents uiComponents;
    @Autowired
    protected DatatypeRegistry datatypeRegistry;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void createFields(VerticalLayout box, @Nullable List<FormOutputVariable> outputVariables) {
        // Cleared first so that repeated calls do not stack fields; a null list leaves the box
        // empty.
        box.removeAll();
        if (outputVariables == null) {
            return;
        }
        for (FormOutputVariable variable : outputVariables) {
            HasValue field;
            // Only Boolean variables get a checkbox. Every other type gets a text field that
            // converts input with the datatype for its class.
            if (variable.getType() == Boolean.class) {
                JmixCheckbox checkbox = uiComponents.create(JmixCheckbox.class);
                checkbox.setLabel(variable.getName());
                field = checkbox;
            } else {
                TypedTextField textField = uiComponents.create(TypedTextField.class);
                textField.setDatatype(datatypeRegistry.get(variable.getType()));
                textField.setLabel(variable.getName());
                field = textField;
            }
            ((com.vaadin.flow.component.Component) field).setId(variable.getName());
            box.add((com.vaadin.flow.component.Component) field);
        }
    }

    public Map<String, Object> getValues(VerticalLayout box) {
        Map<String, Object> values = new HashMap<>();
        // Every child of the box needs an id, or orElseThrow fails. Typed fields give their
        // converted value and others give their raw value.
        box.getChildren().forEach(field -> values.put(field.getId().orElseThrow(),
                field instanceof SupportsTypedValue<?, ?> typed ? typed.getTypedValue() : ((HasValue<?, ?>) field).getValue()));
        return values;
    }
}
