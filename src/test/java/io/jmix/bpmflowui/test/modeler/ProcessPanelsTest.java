package io.jmix.bpmflowui.test.modeler;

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
import io.jmix.bpmflowui.view.modeler.properties.participant.ParticipantPropertiesFragment;
import io.jmix.bpmflowui.view.modeler.properties.process.ProcessPropertiesFragment;
import io.jmix.core.DataManager;
import io.jmix.core.security.UserRepository;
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

class ProcessPanelsTest extends ModelerTestSupport {

    @BeforeEach
    void importDefinitions() {
        // Runs before each test, giving one signal, one message and one error. The grid test
        // expects exactly these ids.
        importXml("""
                <signal id="sig1" name="Signal 1" flowable:scope="processInstance"/>
                <message id="msg1" name="Message 1"/>
                <error id="err1" name="Error 1" errorCode="E1"/>
                <process id="proc1" name="P" isExecutable="true"><startEvent id="start"/></process>""");
    }

    @AfterEach
    void removeGroups() {
        // Saved groups stay after a test, so they are removed to keep later tests from seeing
        // them.
        DataManager dataManager = bean(DataManager.class);
        dataManager.load(UserGroup.class).all().list().forEach(dataManager::remove);
    }

    /**
     * The id and name match the imported process.
     */
    static ProcessModel process() {
        ProcessModel process = new ProcessModel();
        process.setBusinessId("proc1");
        process.setName("P");
        return process;
    }

    static void perform(View<?> view, String action) {
        view.getViewAction(action).actionPerform(null);
    }

    @Test
    void processPropertiesSendElementAndDocumentationUpdates() {
        ProcessPropertiesFragment panel = panel(process(), ProcessPropertiesFragment.class);
        set(panel, "idField", "proc2");
        set(panel, "nameField", "Renamed");
        set(panel, "documentationField", "Doc");

        // After the id change, later commands address proc2. Documentation is sent by processId
        // with a null participantId.
        assertThat(sent()).containsExactly(
                "updateElementProperties {'elementId':'proc1','properties':{'id':'proc2'}}",
                "updateElementProperties {'elementId':'proc2','properties':{'name':'Renamed'}}",
                "updateProcessDocumentation {'processId':'proc2','participantId':null,'documentation':'Doc'}");
    }

    @Test
    void definitionGridsShowImportedDefinitionsAndSendRootElementCommands() {
        ProcessPropertiesFragment panel = panel(process(), ProcessPropertiesFragment.class);
        // Each row is the grid prefix, the BPMN type, the imported id, and a fragment the create
        // command must hold. A new signal gets global scope even though the imported one is
        // processInstance-scoped.
        for (String[] def : new String[][]{{"signal", "Signal", "sig1", "'scope':'global'"},
                {"message", "Message", "msg1", "'name':'New'"}, {"error", "Error", "err1", "'errorCode':'E2'"}}) {
            DataGrid<HasBusinessId> grid = find(panel, def[0] + "DefinitionsDataGrid");
            assertThat(grid.getContainer().getItems()).extracting(HasBusinessId::getBusinessId).containsExactly(def[2]);

            grid.getAction("create").actionPerform(null);
            set(lastView(), "businessIdField", "cancelled");
            perform(lastView(), "closeAction");
            assertThat(sent()).isEmpty();

            grid.getAction("create").actionPerform(null);
            set(lastView(), "businessIdField", "new");
            set(lastView(), "nameField", "New");
            if (def[0].equals("error")) {
                set(lastView(), "errorCodeField", "E2");
            }
            perform(lastView(), "saveAction");
            // The create command is addressed to the process. The new definition's id goes in the
            // properties.
            assertThat(sent()).singleElement().asString().startsWith("createOrUpdateRootElement {'elementId':'proc1'")
                    .contains("'type':'bpmn:" + def[1] + "'", "'id':'new'", def[3]);
            assertThat(grid.getContainer().getItems()).extracting(HasBusinessId::getBusinessId).containsExactly(def[2], "new");

            grid.select(grid.getContainer().getItems().get(0));
            grid.getAction("edit").actionPerform(null);
            set(lastView(), "businessIdField", def[2] + "x");
            perform(lastView(), "saveAction");
            // An edit addresses the old id and carries the new one.
            assertThat(sent()).singleElement().asString().startsWith("createOrUpdateRootElement {'elementId':'" + def[2] + "'")
                    .contains("'id':'" + def[2] + "x'");

            // Index 1 is "new", because created definitions are appended.
            grid.select(grid.getContainer().getItems().get(1));
            grid.getAction("remove").actionPerform(null);
            assertThat(sent()).containsExactly(
                    "removeRootElement {'elementId':'new','type':'bpmn:" + def[1] + "'}");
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
        ProcessPropertiesFragment panel = panel(process, ProcessPropertiesFragment.class);
        DataGrid<EventListenerModel> grid = find(panel, "eventListenersDataGrid");
        // the implementation column shows the class name, which is what the modeler is given
        assertThat(((TextRenderer<EventListenerModel>) grid.getColumns().get(2).getRenderer())
                .createComponent(grid.getContainer().getItems().get(0)).getElement().getText()).isEqualTo("com.acme.Audit");

        grid.getAction("create").actionPerform(null);
        // entity types offered are Flowable's keys, shown by their captions
        JmixComboBox<String> entityTypes = find(lastView(), "entityTypeComboBox");
        // Keys are shown by caption, for example process-instance shows as "Process instance".
        assertThat(entityTypes.getListDataView().getItems().map(k -> k + "=" + entityTypes.getItemLabelGenerator().apply(k)))
                .contains("process-instance=Process instance");
        set(lastView(), "typeLookup", "expressionDelegate");
        set(lastView(), "delegateExpressionField", "${second}");
        set(lastView(), "entityTypeComboBox", "process-instance");
        set(lastView(), "eventMultiSelectComboBox", Set.of("PROCESS_STARTED"));
        perform(lastView(), "saveAction");
        List<String> sent = sent();
        // The commands are one removal, then one create per listener in grid order. The new
        // listener comes first.
        assertThat(sent).hasSize(3);
        assertThat(sent.get(0)).isEqualTo("removeExtensionElements {'elementId':'proc1','extensionType':'flowable:EventListener'}");
        assertThat(sent.get(1)).contains("'delegateExpression':'${second}'", "'entityType':'process-instance'",
                "'events':'PROCESS_STARTED'", "'createNew':true");
        // The imported listener is written with its class only, and its delegate expression is
        // dropped.
        assertThat(sent.get(2)).contains("'class':'com.acme.Audit'").doesNotContain("${audit}");

        grid.select(grid.getContainer().getItems().get(0));
        grid.getAction("edit").actionPerform(null);
        set(lastView(), "entityTypeComboBox", "task");
        perform(lastView(), "saveAction");
        // An edit rewrites all listeners, and the edited one is still at index 1.
        assertThat(sent()).hasSize(3).element(1).asString().contains("'entityType':'task'", "${second}");

        grid.select(grid.getContainer().getItems().get(0));
        // Moving the top item down puts the imported listener first.
        grid.getAction("moveDown").actionPerform(null);
        sent = sent();
        assertThat(sent.get(1)).contains("com.acme.Audit");
        assertThat(sent.get(2)).contains("${second}");

        grid.select(grid.getContainer().getItems().get(0));
        grid.getAction("remove").actionPerform(null);
        // Removing one leaves the removal command and the single remaining listener.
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
        // Only bob is in the user repository. alice still shows in the users grid because she
        // comes from the stored value.
        bean(UserRepository.class).addUser(User.withUsername("bob").password("").build());
        ProcessModel process = process();
        process.setCandidateStarterGroupsValue("starters-sales,starters-managers");
        process.setCandidateGroupsSource(CandidateGroupsSource.USER_GROUPS);
        process.setCandidateStarterUsersValue("alice");
        process.setCandidateUsersSource(CandidateUsersSource.USERS);
        ProcessPropertiesFragment panel = panel(process, ProcessPropertiesFragment.class);
        // Shows group names in stored order, joined with ", ", rather than codes.
        assertThat(((HasValue<?, ?>) find(panel, "candidateStarterGroupsField")).getValue()).isEqualTo("SALES, MANAGERS");

        ((Button) find(panel, "editCandidateStarterGroupsBtn")).click();
        DataGrid<UserGroup> groups = find(lastView(), "userGroupsDataGrid");
        groups.select(groups.getContainer().getItems().stream().filter(g -> g.getCode().endsWith("managers")).findFirst().orElseThrow());
        groups.getAction("remove").actionPerform(null);
        perform(lastView(), "saveAction");
        // Both the groups and the groups value are written, in either order.
        assertThat(sent()).containsExactlyInAnyOrder(
                "updateElementProperties {'elementId':'proc1','properties':{'candidateStarterGroups':'starters-sales'}}",
                "updateElementProperties {'elementId':'proc1','properties':{'candidateStarterGroupsValue':'starters-sales'}}");
        assertThat(((HasValue<?, ?>) find(panel, "candidateStarterGroupsField")).getValue()).isEqualTo("SALES");

        ((Button) find(panel, "editCandidateStarterGroupsBtn")).click();
        set(lastView(), "candidateGroupsSourceSelect", CandidateGroupsSource.EXPRESSION);
        set(lastView(), "candidateGroupsExpressionField", "${starterGroups}");
        perform(lastView(), "saveAction");
        assertThat(sent()).hasSize(3).anyMatch(s -> s.contains("'candidateGroupsSource':'expression'"));
        assertThat(processOf(panel).getCandidateStarterGroups()).isEqualTo("${starterGroups}");

        ((Button) find(panel, "editCandidateStarterUsersBtn")).click();
        assertThat(((DataGrid<?>) find(lastView(), "usersDataGrid")).getContainer().getItems()).hasSize(1);
        set(lastView(), "userSuggestionField", "bob");
        perform(lastView(), "saveAction");
        // Users are joined with a comma and no space.
        assertThat(sent()).contains(
                "updateElementProperties {'elementId':'proc1','properties':{'candidateStarterUsers':'alice,bob'}}");

        ((Button) find(panel, "editCandidateStarterUsersBtn")).click();
        set(lastView(), "candidateUsersSourceComboBox", CandidateUsersSource.EXPRESSION);
        set(lastView(), "candidateUsersExpressionField", "${starters}");
        perform(lastView(), "saveAction");
        assertThat(processOf(panel).getCandidateStarterUsersValue()).isEqualTo("${starters}");
        assertThat(sent()).anyMatch(s -> s.contains("'candidateUsersSource':'expression'"));

        // Closing after an edit must send nothing and keep the saved expression.
        for (String button : List.of("editCandidateStarterGroupsBtn", "editCandidateStarterUsersBtn")) {
            ((Button) find(panel, button)).click();
            set(lastView(), button.contains("Groups") ? "candidateGroupsExpressionField" : "candidateUsersExpressionField", "${x}");
            perform(lastView(), "closeAction");
        }
        assertThat(sent()).isEmpty();
        assertThat(processOf(panel).getCandidateStarterUsers()).isEqualTo("${starters}");
    }

    static ProcessModel processOf(ProcessPropertiesFragment panel) {
        // Reads the model from the panel's processDc container.
        return ((io.jmix.flowui.model.InstanceContainer<ProcessModel>) panel.getViewData().getContainer("processDc")).getItem();
    }

    @Test
    void participantPanelEditsParticipantAndItsProcess() {
        ParticipantModel participant = new ParticipantModel();
        participant.setBusinessId("pool1");
        participant.setName("Pool");
        participant.setProcess(process());
        ParticipantPropertiesFragment panel = panel(participant, ParticipantPropertiesFragment.class);
        // The nested process panel is the first child of the container.
        ProcessPropertiesFragment nested = (ProcessPropertiesFragment) ModelerTestSupport.<Component>find(panel, "processPropertiesFragmentContainer")
                .getChildren().findFirst().orElseThrow();
        assertThat(((HasValue<?, ?>) find(panel, "idField")).getValue()).isEqualTo("pool1");
        assertThat(((HasValue<?, ?>) find(panel, "nameField")).getValue()).isEqualTo("Pool");
        assertThat(((HasValue<?, ?>) find(nested, "nameField")).getValue()).isEqualTo("P");
        assertThat(((DataGrid<?>) find(nested, "eventListenersDataGrid")).getColumns()).hasSize(3);

        set(panel, "nameField", "Pool 2");
        set(nested, "idField", "proc2");
        set(nested, "nameField", "Q");
        set(nested, "documentationField", "Doc");
        // The participant's own name is a plain update. Process fields go as a processRef nested
        // object. Documentation is addressed by participantId with a null processId, the reverse
        // of the process panel.
        assertThat(sent()).containsExactly(
                "updateElementProperties {'elementId':'pool1','properties':{'name':'Pool 2'}}",
                "createOrUpdateNestedObject {'elementId':'pool1','propertyName':'processRef','type':'bpmn:Process','properties':{'id':'proc2'}}",
                "createOrUpdateNestedObject {'elementId':'pool1','propertyName':'processRef','type':'bpmn:Process','properties':{'name':'Q'}}",
                "updateProcessDocumentation {'processId':null,'participantId':'pool1','documentation':'Doc'}");
    }
}
