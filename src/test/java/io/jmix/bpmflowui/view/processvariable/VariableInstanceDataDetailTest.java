package io.jmix.bpmflowui.view.processvariable;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.textfield.TextArea;

import io.jmix.bpm.data.outcome.OutcomesContainer;
import io.jmix.bpm.entity.VariableInstanceData;
import io.jmix.bpmflowui.test.BpmTestSupport;
import io.jmix.bpmflowui.test.TestViews;
import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.Views;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.component.valuepicker.EntityPicker;
import io.jmix.flowui.view.DialogWindow;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.flowable.engine.RuntimeService;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class VariableInstanceDataDetailTest extends BpmTestSupport {

    String startExecution() {
        deploy("""
                <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" targetNamespace="test">
                  <process id="vars" isExecutable="true">
                    <startEvent id="start"/>
                    <sequenceFlow id="f1" sourceRef="start" targetRef="task"/>
                    <userTask id="task"/>
                  </process>
                </definitions>""");
        return bean(RuntimeService.class).startProcessInstanceByKey("vars").getId();
    }

    /**
     * Opens the editor for a new variable (initialized) or, with setupForEditing, for an existing one.
     */
    VariableInstanceDataDetail open(Consumer<VariableInstanceData> initializer, boolean existing) {
        DialogWindows.DetailWindowBuilder<VariableInstanceData, VariableInstanceDataDetail> builder = bean(DialogWindows.class)
                .detail(bean(Views.class).create(TestViews.OriginView.class), VariableInstanceData.class)
                .withViewClass(VariableInstanceDataDetail.class);
        if (existing) {
            VariableInstanceData variable = new VariableInstanceData();
            initializer.accept(variable);
            builder.editEntity(variable);
        } else {
            builder.newEntity().withInitializer(initializer);
        }
        DialogWindow<VariableInstanceDataDetail> window = builder.build();
        if (existing) {
            window.getView().setupForEditing();
        }
        window.open();
        return window.getView();
    }

    @SuppressWarnings("unchecked")
    static <C extends Component> C valueEditor(VariableInstanceDataDetail view) {
        return (C) ((Component) view.getComponentById("valueComponentLayout")).getChildren().findFirst().orElseThrow()
                .getChildren().findFirst().orElseThrow();
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void createsTypedLocalVariables() throws Exception {
        String executionId = startExecution();
        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-17");
        Map<String, Object> inputs = Map.of("string", "text", "long", "42", "boolean", true, "date", date);
        inputs.forEach((type, input) -> {
            VariableInstanceDataDetail view = open(v -> v.setExecutionId(executionId), false);
            ((HasValue) view.getComponentById("nameField")).setValue("v_" + type);
            HasValue<?, Object> typeName = (HasValue) view.getComponentById("typeNameComboBox");
            typeName.setValue("double");
            HasValue<?, Object> previous = valueEditor(view);
            previous.setValue("1.5");
            typeName.setValue(type);
            HasValue<?, Object> editor = valueEditor(view);
            assertThat(editor).isNotSameAs(previous);
            assertThat(editor.isEmpty()).isTrue();
            assertThat(view.getEditedEntity().getValue()).isNull();
            editor.setValue(input);
            view.getViewAction("saveAction").actionPerform(null);
        });

        assertThat(bean(RuntimeService.class).getVariablesLocal(executionId)).containsExactlyInAnyOrderEntriesOf(
                Map.of("v_string", "text", "v_long", 42L, "v_boolean", true, "v_date", date));
    }

    @Test
    @SuppressWarnings("unchecked")
    void entityTypeShowsEntityNameAndBuildsPicker() {
        VariableInstanceDataDetail view = open(v -> v.setExecutionId("x"), false);
        ((HasValue<?, String>) view.getComponentById("typeNameComboBox")).setValue("entity");
        HasValue<?, String> entityName = (HasValue<?, String>) view.getComponentById("entityNameComboBox");
        assertThat(((Component) entityName).isVisible()).isTrue();
        assertThat(view.getComponentById("valueComponentLayout").getChildren()).isEmpty();

        entityName.setValue("bpm_UserGroup");

        assertThat(VariableInstanceDataDetailTest.<EntityPicker<?>>valueEditor(view).getMetaClass().getName())
                .isEqualTo("bpm_UserGroup");
    }

    @Test
    void existingVariablesKeepTheirNameAndOutcomesAreReadOnlyText() throws Exception {
        VariableInstanceDataDetail stringView = open(v -> {
            v.setName("customer");
            v.setTypeName("string");
            v.setValue("ACME");
        }, true);
        assertThat(((Component) stringView.getComponentById("nameField")).getElement().isEnabled()).isFalse();
        assertThat(VariableInstanceDataDetailTest.<TypedTextField<?>>valueEditor(stringView).getValue()).isEqualTo("ACME");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        OutcomesContainer outcomes = new OutcomesContainer();
        outcomes.setOutcomes(List.of(
                new OutcomesContainer.Outcome("e1", "approve", "alice", format.parse("2024-05-17 10:30")),
                new OutcomesContainer.Outcome("e2", "reject", "bob", format.parse("2024-05-18 09:00"))));
        VariableInstanceDataDetail outcomesView = open(v -> {
            v.setName("task_result");
            v.setTypeName("outcomes-container");
            v.setValue(outcomes);
        }, true);
        TextArea text = valueEditor(outcomesView);
        assertThat(text.isReadOnly()).isTrue();
        assertThat(text.getValue()).isEqualTo("2024-05-17 10:30 alice: approve\n2024-05-18 09:00 bob: reject");
    }
}
