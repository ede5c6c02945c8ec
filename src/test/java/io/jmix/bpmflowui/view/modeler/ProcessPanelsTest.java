package io.jmix.bpmflowui.view.modeler;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.data.renderer.TextRenderer;

import io.jmix.bpm.entity.UserGroup;
import io.jmix.bpmflowui.model.CandidateGroupsSource;
import io.jmix.bpmflowui.model.CandidateUsersSource;
import io.jmix.bpmflowui.model.EventListenerModel;
import io.jmix.bpmflowui.model.HasBusinessId;
import io.jmix.bpmflowui.model.ParticipantModel;
import io.jmix.bpmflowui.model.ProcessModel;
import io.jmix.bpmflowui.test.BpmTestSupport;
import io.jmix.bpmflowui.test.TestViews;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.BpmnModeler;
import io.jmix.bpmflowui.view.modeler.impl.FragmentCreator;
import io.jmix.bpmflowui.view.modeler.properties.AbstractElementPropertiesComponent;
import io.jmix.bpmflowui.view.modeler.properties.participant.ParticipantPropertiesFragment;
import io.jmix.bpmflowui.view.modeler.properties.process.ProcessPropertiesFragment;
import io.jmix.core.DataManager;
import io.jmix.core.security.UserRepository;
import io.jmix.flowui.Views;
import io.jmix.flowui.component.UiComponentUtils;
import io.jmix.flowui.component.combobox.JmixComboBox;
import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.view.View;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.userdetails.User;

import static org.assertj.core.api.Assertions.assertThat;

class ProcessPanelsTest extends BpmTestSupport {

    static final String XML = """
            <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL"
                         xmlns:flowable="http://flowable.org/bpmn" targetNamespace="test">
              <signal id="sig1" name="Signal 1" flowable:scope="processInstance"/>
              <message id="msg1" name="Message 1"/>
              <error id="err1" name="Error 1" errorCode="E1"/>
              <process id="proc1" name="P" isExecutable="true"><startEvent id="start"/></process>
            </definitions>""";

    BpmnModeler modeler;

    @BeforeEach
    void importXml() {
        modeler = new BpmnModeler();
        Views.currentUi().add(modeler);
        modeler.importBpmnXml(XML);
        modelerCalls();
    }

    @AfterEach
    void removeGroups() {
        DataManager dataManager = bean(DataManager.class);
        dataManager.load(UserGroup.class).all().list().forEach(dataManager::remove);
    }

    <T extends AbstractElementPropertiesComponent<?>> T open(Object model, Class<T> panelClass) {
        T panel = bean(FragmentCreator.class).createView(null, model, panelClass);
        panel.setModeler(modeler);
        Views.currentUi().add(panel);
        return panel;
    }

    static ProcessModel process() {
        ProcessModel process = new ProcessModel();
        process.setBusinessId("proc1");
        process.setName("P");
        return process;
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T c(Component view, String id) {
        return (T) UiComponentUtils.findComponent(view, id).orElseThrow();
    }

    @SuppressWarnings("unchecked")
    static void set(Component view, String id, Object value) {
        ((HasValue<?, Object>) c(view, id)).setValue(value);
    }

    static View<?> dialog() {
        List<View<?>> views = TestViews.openViews();
        return views.get(views.size() - 1);
    }

    static void perform(View<?> view, String action) {
        view.getViewAction(action).actionPerform(null);
    }

    /**
     * The modeler commands sent since the last call, each as "method json" (other components' calls left out).
     */
    List<String> sent() {
        return modelerCalls().stream().filter(call -> call.method().matches("\\w+"))
                .map(call -> call.method() + " " + call.json()).toList();
    }

    @Test
    void processPropertiesSendElementAndDocumentationUpdates() {
        ProcessPropertiesFragment panel = open(process(), ProcessPropertiesFragment.class);
        set(panel, "idField", "proc2");
        set(panel, "nameField", "Renamed");
        set(panel, "documentationField", "Doc");

        assertThat(sent()).containsExactly(
                "updateElementProperties {\"elementId\":\"proc1\",\"properties\":{\"id\":\"proc2\"}}",
                "updateElementProperties {\"elementId\":\"proc2\",\"properties\":{\"name\":\"Renamed\"}}",
                "updateProcessDocumentation {\"processId\":\"proc2\",\"participantId\":null,\"documentation\":\"Doc\"}");
    }

    @Test
    void definitionGridsShowImportedDefinitionsAndSendRootElementCommands() {
        ProcessPropertiesFragment panel = open(process(), ProcessPropertiesFragment.class);
        for (String[] def : new String[][]{{"signal", "Signal", "sig1", "\"scope\":\"global\""},
                {"message", "Message", "msg1", "\"name\":\"New\""}, {"error", "Error", "err1", "\"errorCode\":\"E2\""}}) {
            DataGrid<HasBusinessId> grid = c(panel, def[0] + "DefinitionsDataGrid");
            assertThat(grid.getContainer().getItems()).extracting(HasBusinessId::getBusinessId).containsExactly(def[2]);

            grid.getAction("create").actionPerform(null);
            set(dialog(), "businessIdField", "cancelled");
            perform(dialog(), "closeAction");
            assertThat(sent()).isEmpty();

            grid.getAction("create").actionPerform(null);
            set(dialog(), "businessIdField", "new");
            set(dialog(), "nameField", "New");
            if (def[0].equals("error")) {
                set(dialog(), "errorCodeField", "E2");
            }
            perform(dialog(), "saveAction");
            assertThat(sent()).singleElement().asString().startsWith("createOrUpdateRootElement {\"elementId\":\"proc1\"")
                    .contains("\"type\":\"bpmn:" + def[1] + "\"", "\"id\":\"new\"", def[3]);
            assertThat(grid.getContainer().getItems()).extracting(HasBusinessId::getBusinessId).containsExactly(def[2], "new");

            grid.select(grid.getContainer().getItems().get(0));
            grid.getAction("edit").actionPerform(null);
            set(dialog(), "businessIdField", def[2] + "x");
            perform(dialog(), "saveAction");
            assertThat(sent()).singleElement().asString().startsWith("createOrUpdateRootElement {\"elementId\":\"" + def[2] + "\"")
                    .contains("\"id\":\"" + def[2] + "x\"");

            grid.select(grid.getContainer().getItems().get(1));
            grid.getAction("remove").actionPerform(null);
            assertThat(sent()).containsExactly(
                    "removeRootElement {\"elementId\":\"new\",\"type\":\"bpmn:" + def[1] + "\"}");
        }
    }

    @Test
    void eventListenersAreRewrittenInGridOrder() {
        ProcessModel process = process();
        EventListenerModel imported = new EventListenerModel();
        imported.setClassName("com.acme.Audit");
        imported.setDelegateExpression("${audit}");
        imported.setEvents("TASK_CREATED");
        process.getEventListeners().add(imported);
        ProcessPropertiesFragment panel = open(process, ProcessPropertiesFragment.class);
        DataGrid<EventListenerModel> grid = c(panel, "eventListenersDataGrid");
        // the implementation column shows the class name, which is what the modeler is given
        assertThat(((TextRenderer<EventListenerModel>) grid.getColumns().get(2).getRenderer())
                .createComponent(grid.getContainer().getItems().get(0)).getElement().getText()).isEqualTo("com.acme.Audit");

        grid.getAction("create").actionPerform(null);
        // entity types offered are Flowable's keys, shown by their captions
        JmixComboBox<String> entityTypes = c(dialog(), "entityTypeComboBox");
        assertThat(entityTypes.getListDataView().getItems().map(k -> k + "=" + entityTypes.getItemLabelGenerator().apply(k)))
                .contains("process-instance=Process instance");
        set(dialog(), "typeLookup", "expressionDelegate");
        set(dialog(), "delegateExpressionField", "${second}");
        set(dialog(), "entityTypeComboBox", "process-instance");
        set(dialog(), "eventMultiSelectComboBox", Set.of("PROCESS_STARTED"));
        perform(dialog(), "saveAction");
        List<String> sent = sent();
        assertThat(sent).hasSize(3);
        assertThat(sent.get(0)).isEqualTo("removeExtensionElements {\"elementId\":\"proc1\",\"extensionType\":\"flowable:EventListener\"}");
        assertThat(sent.get(1)).contains("\"delegateExpression\":\"${second}\"", "\"entityType\":\"process-instance\"",
                "\"events\":\"PROCESS_STARTED\"", "\"createNew\":true");
        assertThat(sent.get(2)).contains("\"class\":\"com.acme.Audit\"").doesNotContain("${audit}");

        grid.select(grid.getContainer().getItems().get(0));
        grid.getAction("edit").actionPerform(null);
        set(dialog(), "entityTypeComboBox", "task");
        perform(dialog(), "saveAction");
        assertThat(sent()).hasSize(3).element(1).asString().contains("\"entityType\":\"task\"", "${second}");

        grid.select(grid.getContainer().getItems().get(0));
        grid.getAction("moveDown").actionPerform(null);
        sent = sent();
        assertThat(sent.get(1)).contains("com.acme.Audit");
        assertThat(sent.get(2)).contains("${second}");

        grid.select(grid.getContainer().getItems().get(0));
        grid.getAction("remove").actionPerform(null);
        assertThat(sent()).hasSize(2).last().asString().contains("${second}");
    }

    @Test
    void candidateStarterDialogsWriteBackOnSaveOnly() {
        DataManager dataManager = bean(DataManager.class);
        for (String code : List.of("sales", "managers")) {
            UserGroup group = dataManager.create(UserGroup.class);
            group.setCode("starters-" + code);
            group.setName(code.toUpperCase());
            dataManager.save(group);
        }
        bean(UserRepository.class).addUser(User.withUsername("bob").password("").build());
        ProcessModel process = process();
        process.setCandidateStarterGroupsValue("starters-sales,starters-managers");
        process.setCandidateGroupsSource(CandidateGroupsSource.USER_GROUPS);
        process.setCandidateStarterUsersValue("alice");
        process.setCandidateUsersSource(CandidateUsersSource.USERS);
        ProcessPropertiesFragment panel = open(process, ProcessPropertiesFragment.class);
        assertThat(((HasValue<?, ?>) c(panel, "candidateStarterGroupsField")).getValue()).isEqualTo("SALES, MANAGERS");

        ((Button) c(panel, "editCandidateStarterGroupsBtn")).click();
        DataGrid<UserGroup> groups = c(dialog(), "userGroupsDataGrid");
        groups.select(groups.getContainer().getItems().stream().filter(g -> g.getCode().endsWith("managers")).findFirst().orElseThrow());
        groups.getAction("remove").actionPerform(null);
        perform(dialog(), "saveAction");
        assertThat(sent()).containsExactlyInAnyOrder(
                "updateElementProperties {\"elementId\":\"proc1\",\"properties\":{\"candidateStarterGroups\":\"starters-sales\"}}",
                "updateElementProperties {\"elementId\":\"proc1\",\"properties\":{\"candidateStarterGroupsValue\":\"starters-sales\"}}");
        assertThat(((HasValue<?, ?>) c(panel, "candidateStarterGroupsField")).getValue()).isEqualTo("SALES");

        ((Button) c(panel, "editCandidateStarterGroupsBtn")).click();
        set(dialog(), "candidateGroupsSourceSelect", CandidateGroupsSource.EXPRESSION);
        set(dialog(), "candidateGroupsExpressionField", "${starterGroups}");
        perform(dialog(), "saveAction");
        assertThat(sent()).hasSize(3).anyMatch(s -> s.contains("\"candidateGroupsSource\":\"expression\""));
        assertThat(processOf(panel).getCandidateStarterGroups()).isEqualTo("${starterGroups}");

        ((Button) c(panel, "editCandidateStarterUsersBtn")).click();
        assertThat(((DataGrid<?>) c(dialog(), "usersDataGrid")).getContainer().getItems()).hasSize(1);
        set(dialog(), "userSuggestionField", "bob");
        perform(dialog(), "saveAction");
        assertThat(sent()).contains(
                "updateElementProperties {\"elementId\":\"proc1\",\"properties\":{\"candidateStarterUsers\":\"alice,bob\"}}");

        ((Button) c(panel, "editCandidateStarterUsersBtn")).click();
        set(dialog(), "candidateUsersSourceComboBox", CandidateUsersSource.EXPRESSION);
        set(dialog(), "candidateUsersExpressionField", "${starters}");
        perform(dialog(), "saveAction");
        assertThat(processOf(panel).getCandidateStarterUsersValue()).isEqualTo("${starters}");
        assertThat(sent()).anyMatch(s -> s.contains("\"candidateUsersSource\":\"expression\""));

        for (String button : List.of("editCandidateStarterGroupsBtn", "editCandidateStarterUsersBtn")) {
            ((Button) c(panel, button)).click();
            set(dialog(), button.contains("Groups") ? "candidateGroupsExpressionField" : "candidateUsersExpressionField", "${x}");
            perform(dialog(), "closeAction");
        }
        assertThat(sent()).isEmpty();
        assertThat(processOf(panel).getCandidateStarterUsers()).isEqualTo("${starters}");
    }

    static ProcessModel processOf(ProcessPropertiesFragment panel) {
        return ((io.jmix.flowui.model.InstanceContainer<ProcessModel>) panel.getViewData().getContainer("processDc")).getItem();
    }

    @Test
    void participantPanelEditsParticipantAndItsProcess() {
        ParticipantModel participant = new ParticipantModel();
        participant.setBusinessId("pool1");
        participant.setName("Pool");
        participant.setProcess(process());
        ParticipantPropertiesFragment panel = open(participant, ParticipantPropertiesFragment.class);
        ProcessPropertiesFragment nested = (ProcessPropertiesFragment) c(panel, "processPropertiesFragmentContainer")
                .getChildren().findFirst().orElseThrow();
        assertThat(((HasValue<?, ?>) c(panel, "idField")).getValue()).isEqualTo("pool1");
        assertThat(((HasValue<?, ?>) c(panel, "nameField")).getValue()).isEqualTo("Pool");
        assertThat(((HasValue<?, ?>) c(nested, "nameField")).getValue()).isEqualTo("P");
        assertThat(((DataGrid<?>) c(nested, "eventListenersDataGrid")).getColumns()).hasSize(3);

        set(panel, "nameField", "Pool 2");
        set(nested, "idField", "proc2");
        set(nested, "nameField", "Q");
        set(nested, "documentationField", "Doc");
        assertThat(sent()).containsExactly(
                "updateElementProperties {\"elementId\":\"pool1\",\"properties\":{\"name\":\"Pool 2\"}}",
                "createOrUpdateNestedObject {\"elementId\":\"pool1\",\"propertyName\":\"processRef\",\"type\":\"bpmn:Process\",\"properties\":{\"id\":\"proc2\"}}",
                "createOrUpdateNestedObject {\"elementId\":\"pool1\",\"propertyName\":\"processRef\",\"type\":\"bpmn:Process\",\"properties\":{\"name\":\"Q\"}}",
                "updateProcessDocumentation {\"processId\":null,\"participantId\":\"pool1\",\"documentation\":\"Doc\"}");
    }
}
