package io.jmix.bpmflowui.view.processvariable;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.textfield.TextArea;

import io.jmix.bpm.data.outcome.OutcomesContainer;
import io.jmix.bpm.entity.FileDescription;
import io.jmix.bpm.entity.UserGroup;
import io.jmix.bpm.entity.VariableInstanceData;
import io.jmix.bpmflowui.test.BpmTestSupport;
import io.jmix.bpmflowui.test.TestViews;
import io.jmix.core.DataManager;
import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.Notifications;
import io.jmix.flowui.Views;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.component.upload.FileUploadField;
import io.jmix.flowui.component.valuepicker.EntityPicker;
import io.jmix.flowui.component.valuepicker.JmixMultiValuePicker;
import io.jmix.flowui.kit.component.upload.event.FileUploadSucceededEvent;
import io.jmix.flowui.view.DialogWindow;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.flowable.engine.RuntimeService;
import org.flowable.variable.api.persistence.entity.VariableInstance;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * UI tests for VariableInstanceDataDetail. Every test opens the detail as a dialog over
 * TestViews.OriginView and presses saveAction directly with a null event.
 */
class VariableInstanceDataDetailTest extends BpmTestSupport {

    /**
     * The user task keeps the process instance waiting, so its id stays a live execution that can
     * hold local variables. Without the task the instance would end at once.
     */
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
        // build() creates the view, so setupForEditing can only run after it, and it runs before
        // open().
        if (existing) {
            window.getView().setupForEditing();
        }
        window.open();
        return window.getView();
    }

    /**
     * The editor is the first child of the first child of valueComponentLayout. If the layout is
     * empty this throws NoSuchElementException. The cast is unchecked, so a wrong type only fails
     * where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    static <C extends Component> C valueEditor(VariableInstanceDataDetail view) {
        return (C) ((Component) view.getComponentById("valueComponentLayout")).getChildren().findFirst().orElseThrow()
                .getChildren().findFirst().orElseThrow();
    }

    /**
     * For each type, a value is first entered under "double" and the type is then switched. This
     * checks that the old editor is replaced, the new one starts empty, and the entity value is
     * cleared.
     */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void createsTypedLocalVariables() throws Exception {
        String executionId = startExecution();
        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-17");
        Map<String, Object> inputs = Map.of("string", "text", "long", "42", "boolean", true, "date", date);
        inputs.forEach((type, input) -> {
            // Map.of gives no iteration order, so every entry opens its own dialog and nothing
            // depends on the order of the others.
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

        // "long" was typed as the text "42" and must be stored as the Long 42L. The date is
        // compared exactly, at the local midnight that parse produced.
        assertThat(bean(RuntimeService.class).getVariablesLocal(executionId)).containsExactlyInAnyOrderEntriesOf(
                Map.of("v_string", "text", "v_long", 42L, "v_boolean", true, "v_date", date));
    }

    /**
     * For "entity" the entity name combo box appears, and no value editor exists until an entity
     * name is chosen.
     */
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

        // An existing entity-list variable with an empty list still shows the entity name combo
        // box. Choosing a name gives a multi-value picker.
        VariableInstanceDataDetail emptyList = open(v -> {
            v.setName("groups");
            v.setTypeName("entity-list");
            v.setValue(List.of());
        }, true);
        entityName = (HasValue<?, String>) emptyList.getComponentById("entityNameComboBox");
        assertThat(((Component) entityName).isVisible()).isTrue();
        entityName.setValue("bpm_UserGroup");
        assertThat(VariableInstanceDataDetailTest.<Component>valueEditor(emptyList)).isInstanceOf(JmixMultiValuePicker.class);
    }

    /**
     * Opening an existing variable disables the name field. An outcomes container is rendered as
     * read-only text, not as an editor.
     */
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
        // Each outcome becomes "<time as yyyy-MM-dd HH:mm> <user>: <outcome>". Lines are joined by
        // "\n" with no trailing newline.
        assertThat(text.getValue()).isEqualTo("2024-05-17 10:30 alice: approve\n2024-05-18 09:00 bob: reject");
    }

    @Test
    void existingNumbersAreShownChangedAndSaved() {
        String executionId = startExecution();
        // Each array is {stored value, expected text, typed text, expected saved value}. For
        // example, 7L shows as "7", and typing "8" saves 8L. 2.25 is exact in binary, so equality
        // holds.
        Map<String, Object[]> cases = Map.of("long", new Object[]{7L, "7", "8", 8L}, "double", new Object[]{1.5, "1.5", "2.25", 2.25});
        cases.forEach((type, values) -> {
            VariableInstanceDataDetail view = open(v -> {
                v.setExecutionId(executionId);
                v.setName("n_" + type);
                v.setTypeName(type);
                v.setValue(values[0]);
            }, true);
            TypedTextField<?> editor = valueEditor(view);
            assertThat(editor.getValue()).isEqualTo(values[1]);
            editor.setValue((String) values[2]);
            view.getViewAction("saveAction").actionPerform(null);
        });

        assertThat(bean(RuntimeService.class).getVariablesLocal(executionId))
                .containsExactlyInAnyOrderEntriesOf(Map.of("n_long", 8L, "n_double", 2.25));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void fileAndEntityVariablesKeepTheirTypes() {
        String executionId = startExecution();
        RuntimeService runtimeService = bean(RuntimeService.class);
        VariableInstanceDataDetail fileView = open(v -> v.setExecutionId(executionId), false);
        ((HasValue) fileView.getComponentById("nameField")).setValue("contract");
        ((HasValue) fileView.getComponentById("typeNameComboBox")).setValue("file-description");
        FileUploadField upload = valueEditor(fileView);
        // The succeeded event supplies the file name "contract.txt" that the saved FileDescription
        // must carry. The bytes come from setValue.
        ComponentUtil.fireEvent(upload, new FileUploadSucceededEvent<>(upload, "contract.txt"));
        upload.setValue(new byte[]{1, 2, 3});
        fileView.getViewAction("saveAction").actionPerform(null);

        DataManager dataManager = bean(DataManager.class);
        UserGroup group = dataManager.create(UserGroup.class);
        group.setCode("sales");
        dataManager.save(group);
        // The group is removed in finally, so it does not outlive a failed assertion.
        try {
            VariableInstanceDataDetail entityView = open(v -> v.setExecutionId(executionId), false);
            ((HasValue) entityView.getComponentById("nameField")).setValue("group");
            ((HasValue) entityView.getComponentById("typeNameComboBox")).setValue("entity");
            ((HasValue) entityView.getComponentById("entityNameComboBox")).setValue("bpm_UserGroup");
            ((HasValue) valueEditor(entityView)).setValue(group);
            entityView.getViewAction("saveAction").actionPerform(null);
            VariableInstanceDataDetail listView = open(v -> v.setExecutionId(executionId), false);
            ((HasValue) listView.getComponentById("nameField")).setValue("groups");
            ((HasValue) listView.getComponentById("typeNameComboBox")).setValue("entity-list");
            ((HasValue) listView.getComponentById("entityNameComboBox")).setValue("bpm_UserGroup");
            ((HasValue) valueEditor(listView)).setValue(List.of(group));
            listView.getViewAction("saveAction").actionPerform(null);

            // All three variables must keep their declared type names, not a generic serialized
            // type.
            VariableInstance file = runtimeService.getVariableInstanceLocal(executionId, "contract");
            assertThat(file.getTypeName()).isEqualTo("file-description");
            assertThat(file.getValue()).isInstanceOfSatisfying(FileDescription.class, d -> assertThat(d)
                    .extracting(FileDescription::getFileName, FileDescription::getFileContent)
                    .containsExactly("contract.txt", new byte[]{1, 2, 3}));
            VariableInstance entity = runtimeService.getVariableInstanceLocal(executionId, "group");
            assertThat(entity.getTypeName()).isEqualTo("entity");
            assertThat(entity.getValue()).isInstanceOfSatisfying(UserGroup.class,
                    g -> assertThat(g).extracting(UserGroup::getId, UserGroup::getCode).containsExactly(group.getId(), "sales"));

            VariableInstance list = runtimeService.getVariableInstanceLocal(executionId, "groups");
            assertThat(list.getTypeName()).isEqualTo("entity-list");
            assertThat((List<UserGroup>) list.getValue()).extracting(UserGroup::getId).containsExactly(group.getId());

            // Reopening with the stored entity value must show a picker holding the same entity
            // id.
            VariableInstanceDataDetail reopened = open(v -> {
                v.setName(entity.getName());
                v.setTypeName(entity.getTypeName());
                v.setValue(entity.getValue());
            }, true);
            assertThat(VariableInstanceDataDetailTest.<EntityPicker<UserGroup>>valueEditor(reopened).getValue().getId())
                    .isEqualTo(group.getId());
        } finally {
            dataManager.remove(group);
        }
    }

    /**
     * Only the name is filled, so Type is the single missing required field. Nothing may be
     * stored, the notification must name only Type, and the dialog must stay open.
     */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void saveWithoutTypeIsRefused() {
        String executionId = startExecution();
        VariableInstanceDataDetail view = open(v -> v.setExecutionId(executionId), false);
        ((HasValue) view.getComponentById("nameField")).setValue("untyped");

        view.getViewAction("saveAction").actionPerform(null);

        assertThat(bean(RuntimeService.class).getVariablesLocal(executionId)).isEmpty();
        assertThat(bean(Notifications.class).getShown()).extracting(Notifications.Shown::text)
                .containsExactly("Fill in the required fields: Type");
        assertThat(TestViews.openViews()).contains(view);
    }
}
