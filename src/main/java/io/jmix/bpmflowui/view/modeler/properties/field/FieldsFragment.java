package io.jmix.bpmflowui.view.modeler.properties.field;

import com.google.common.base.Strings;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import io.jmix.bpm.scanner.DelegateClassInfo;
import io.jmix.bpmflowui.model.FieldModel;
import io.jmix.flowui.UiComponents;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.view.StandardView;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The injected fields of a delegate class: one input per field, whose value is kept as an
 * expression when it starts with "${" and as a string otherwise. The fields are edited in the
 * fragment's own list.
 */
@ViewController("bpm_FieldsFragment")
@ViewDescriptor("fields-fragment.xml")
public class FieldsFragment extends StandardView {

    @Autowired
    protected UiComponents uiComponents;
    @ViewComponent
    protected VerticalLayout fieldsBox;

    protected List<FieldModel> items = new ArrayList<>();

    public void setData(@Nullable List<FieldModel> fields) {
        items = new ArrayList<>();
        if (fields != null) {
            fields.forEach(field -> items.add(copy(field)));
        }
        initFields();
    }

    /**
     * Offers the fields of the given class, keeping the values of fields already edited.
     */
    public void initForDelegateClassInfo(List<DelegateClassInfo> delegateClassInfoList, @Nullable String className) {
        List<FieldModel> fields = new ArrayList<>();
        delegateClassInfoList.stream()
                .filter(info -> info.getClassName().equals(className))
                .findFirst()
                .ifPresent(info -> info.getFieldNames().forEach(name -> fields.add(items.stream()
                        .filter(item -> name.equals(item.getName()))
                        .findFirst()
                        .orElseGet(() -> {
                            FieldModel field = new FieldModel();
                            field.setName(name);
                            return field;
                        }))));
        items = fields;
        initFields();
    }

    public List<FieldModel> getItems() {
        return items;
    }

    protected FieldModel copy(FieldModel source) {
        FieldModel field = new FieldModel();
        field.setName(source.getName());
        field.setString(source.getString());
        field.setStringValue(source.getStringValue());
        field.setExpression(source.getExpression());
        return field;
    }

    @SuppressWarnings("unchecked")
    protected void initFields() {
        fieldsBox.removeAll();
        for (FieldModel field : items) {
            TypedTextField<String> textField = uiComponents.create(TypedTextField.class);
            textField.setId(field.getName());
            textField.setLabel(field.getName());
            textField.setValue(Strings.nullToEmpty(field.getExpression() != null ? field.getExpression()
                    : field.getString() != null ? field.getString() : field.getStringValue()));
            textField.addValueChangeListener(event -> {
                String value = Strings.emptyToNull((String) event.getValue());
                boolean expression = value != null && value.startsWith("${");
                field.setExpression(expression ? value : null);
                field.setString(expression ? null : value);
                field.setStringValue(null);
            });
            fieldsBox.add(textField);
        }
    }
}
