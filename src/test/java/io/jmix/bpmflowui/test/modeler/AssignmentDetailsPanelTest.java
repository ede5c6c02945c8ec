package io.jmix.bpmflowui.test.modeler;

import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.combobox.ComboBox;

import io.jmix.bpm.provider.UserProvider;
import io.jmix.bpm.reflection.MethodInfo;
import io.jmix.bpmflowui.model.AssigneeSource;
import io.jmix.bpmflowui.model.AssignmentDetailsModel;
import io.jmix.bpmflowui.model.CandidateGroupsSource;
import io.jmix.bpmflowui.model.CandidateUsersSource;
import io.jmix.bpmflowui.model.HasAssignmentDetails;
import io.jmix.bpmflowui.model.LaneModel;
import io.jmix.bpmflowui.model.UserTaskModel;
import io.jmix.bpmflowui.view.modeler.impl.FragmentCreator;
import io.jmix.bpmflowui.view.modeler.properties.assignmentdetails.AssignmentDetailsPropertiesFragment;
import io.jmix.bpmflowui.view.modeler.properties.multiinstance.MultiInstanceLoopCharacteristicsPropertiesFragment;
import io.jmix.flowui.Views;
import io.jmix.flowui.view.View;

import jakarta.persistence.Entity;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;

import static org.assertj.core.api.Assertions.assertThat;

class AssignmentDetailsPanelTest extends ModelerTestSupport {

    /**
     * Declares one entity variable, "manager" of type test_User, and one long variable, "amount".
     * The process-variable lookup offers only "manager". The lane and task ids are the business
     * ids the tests set.
     */
    static final String PROCESS = """
            <process id="p"><extensionElements><jmix:processVariables>
              <jmix:processVariable name="manager" type="entity">
                <jmix:processVariableProperty name="entityName" value="test_User"/></jmix:processVariable>
              <jmix:processVariable name="amount" type="long"/>
            </jmix:processVariables></extensionElements>
            <laneSet id="ls"><lane id="lane1"/></laneSet><userTask id="task1"/></process>""";

    /**
     * Its entity name matches the entityName property of the "manager" variable in PROCESS.
     */
    @Entity(name = "test_User")
    public static class TestUser extends User {
        public TestUser() {
            // Spring's User has no no-arg constructor, so fixed values are passed up: no password
            // and no authorities.
            super("user", "", List.of());
        }
    }

    /**
     * The bean name is the value picked in the provider lookup and the prefix of the assignee
     * expression, for example ${managerProvider.getManager('sales')}.
     */
    @Component("managerProvider")
    @UserProvider("Managers")
    public static class ManagerProvider {
        /**
         * This is the only method, so item 0 of the method lookup is this one. Its parameter name
         * "department" is the field id the test sets and the name sent in methodParams.
         */
        public String getManager(String department) {
            return null;
        }
    }

    /**
     * Importing gives a fresh modeler and discards the commands it caused, so sent() reports only
     * what the panel does.
     */
    AssignmentDetailsPropertiesFragment panel(HasAssignmentDetails element) {
        importXml(PROCESS);
        AssignmentDetailsPropertiesFragment panel = bean(FragmentCreator.class)
                .createView(null, element.getAssignmentDetails(), AssignmentDetailsPropertiesFragment.class);
        Views.currentUi().add(panel);
        panel.setModeler(modeler);
        panel.setParentModelElement(element);
        return panel;
    }

    /**
     * Builds an expected command. A null value prints as a bare null, and anything else is
     * single-quoted. For example, ("task1", "assignee", null) gives
     * {'elementId':'task1','properties':{'assignee':null}}.
     */
    static String property(String element, String name, String value) {
        return "updateElementProperties {'elementId':'%s','properties':{'%s':%s}}"
                .formatted(element, name, value == null ? null : "'" + value + "'");
    }

    @Test
    void eachAssigneeSourceSendsElementPropertiesOrSpringBean() {
        UserTaskModel task = model(UserTaskModel.class);
        task.setBusinessId("task1");
        AssignmentDetailsPropertiesFragment panel = panel(task);

        set(panel, "assigneeSourceField", AssigneeSource.EXPRESSION);
        set(panel, "assigneeExpressionField", "${initiator}");
        // The expected order is source, then value, then the assignee expression.
        assertThat(sent()).containsExactly(property("task1", "assigneeSource", "expression"),
                property("task1", "assigneeValue", "${initiator}"), property("task1", "assignee", "${initiator}"));

        set(panel, "assigneeSourceField", AssigneeSource.PROCESS_VARIABLE);
        ComboBox<String> variable = find(panel, "assigneeProcessVariableLookup");
        assertThat(variable.getListDataView().getItems()).containsExactly("manager");
        variable.setValue("manager");
        // Changing the source first clears assignee and assigneeValue to null. An entity variable
        // then yields ${manager.username}.
        assertThat(sent()).containsExactly(property("task1", "assignee", null), property("task1", "assigneeValue", null),
                property("task1", "assigneeSource", "processVariable"),
                property("task1", "assigneeValue", "manager"), property("task1", "assignee", "${manager.username}"));

        set(panel, "assigneeSourceField", AssigneeSource.USER_PROVIDER);
        set(panel, "assigneeUserProviderLookup", "managerProvider");
        ComboBox<MethodInfo> method = find(panel, "userProviderMethodNameLookup");
        method.setValue(method.getListDataView().getItem(0));
        // This uses contains because other commands are sent too. With no department set yet, the
        // argument is null.
        assertThat(sent()).contains(property("task1", "assigneeValue", "managerProvider"),
                property("task1", "assignee", "${managerProvider.getManager(null)}"));
        set(panel, "department", "sales");
        // Setting the parameter rewrites the expression with the quoted argument. It then sends
        // one Spring bean command listing each parameter's name, type and value.
        assertThat(sent()).containsExactly(property("task1", "assignee", "${managerProvider.getManager('sales')}"),
                "createOrUpdateSpringBean {'elementId':'task1','beanName':'managerProvider','methodName':'getManager',"
                        + "'methodParams':[{'name':'department','type':'java.lang.String','value':'sales'}]}");
    }

    /**
     * Opens the groups dialog, then the users dialog. Each dialog has its own source field id and
     * gets an expression source with ${team}. Each one ends with the given action.
     */
    void editCandidates(View<?> panel, String closeWith) {
        for (String kind : new String[]{"Groups", "Users"}) {
            click(panel, "editCandidate" + kind + "Btn");
            View<?> dialog = lastView();
            set(dialog, kind.equals("Groups") ? "candidateGroupsSourceSelect" : "candidateUsersSourceComboBox",
                    kind.equals("Groups") ? CandidateGroupsSource.EXPRESSION : CandidateUsersSource.EXPRESSION);
            set(dialog, "candidate" + kind + "ExpressionField", "${team}");
            dialog.getViewAction(closeWith).actionPerform(null);
        }
    }

    @Test
    void candidateDialogsWriteBackOnSaveOnly() {
        UserTaskModel task = model(UserTaskModel.class);
        task.setBusinessId("task1");
        AssignmentDetailsPropertiesFragment panel = panel(task);
        editCandidates(panel, "closeAction");
        // Closing without saving sends nothing and leaves the field as an empty string.
        assertThat(sent()).isEmpty();
        assertThat(((HasValue<?, ?>) find(panel, "candidateGroupsField")).getValue()).isEqualTo("");

        editCandidates(panel, "saveAction");
        // The users expression goes to candidateUsersValue, while the groups expression goes to
        // candidateGroups.
        assertThat(sent()).contains(
                property("task1", "candidateGroupsSource", "expression"), property("task1", "candidateGroups", "${team}"),
                property("task1", "candidateUsersSource", "expression"), property("task1", "candidateUsersValue", "${team}"));
        assertThat(((HasValue<?, ?>) find(panel, "candidateGroupsField")).getValue()).isEqualTo("${team}");
        assertThat(((HasValue<?, ?>) find(panel, "candidateUsersField")).getValue()).isEqualTo("${team}");
    }

    @Test
    void laneWritesItsDetailsAsOneExtensionElement() {
        LaneModel lane = model(LaneModel.class);
        lane.setBusinessId("lane1");
        AssignmentDetailsModel details = lane.getAssignmentDetails();
        details.setAssigneeSource(AssigneeSource.EXPRESSION);
        details.setCandidateUsersSource(CandidateUsersSource.USERS);
        details.setCandidateGroupsSource(CandidateGroupsSource.USER_GROUPS);
        AssignmentDetailsPropertiesFragment panel = panel(lane);

        set(panel, "assigneeExpressionField", "${boss}");
        // A lane sends one command per change, and each command rewrites the whole
        // jmix:AssignmentDetails element. So the last command also carries the sources that were
        // preset on the model.
        assertThat(sent()).hasSize(2)
                .allMatch(s -> s.startsWith("createOrUpdateExtensionElement {'elementId':'lane1','type':'jmix:AssignmentDetails'"))
                .last().asString().contains("'assignee':'${boss}'", "'assigneeValue':'${boss}'",
                        "'assigneeSource':'expression'", "'candidateUsersSource':'users'", "'candidateGroupsSource':'userGroups'");
    }

    @Test
    void multiInstanceCollectionChangeOfTheTaskSwitchesAssigneeToItsExpression() {
        UserTaskModel task = model(UserTaskModel.class);
        task.setBusinessId("task1");
        AssignmentDetailsPropertiesFragment panel = panel(task);
        MultiInstanceLoopCharacteristicsPropertiesFragment loop = bean(FragmentCreator.class)
                .createView(null, task.getMultiInstanceLoopCharacteristics(), MultiInstanceLoopCharacteristicsPropertiesFragment.class);
        loop.setModeler(modeler);
        loop.setParentModelElement(task);
        Views.currentUi().add(loop);

        set(loop, "collectionField", "${approvers}");
        set(loop, "elementVariableField", "approver");
        assertThat(((HasValue<?, ?>) find(panel, "assigneeSourceField")).getValue()).isEqualTo(AssigneeSource.EXPRESSION);
        // After the collection and the element variable are set, the last three commands switch
        // the assignee to ${approver.username}. The loop object is sent once per field, and the
        // second send carries both fields.
        assertThat(sent()).endsWith(property("task1", "assigneeSource", "expression"),
                property("task1", "assigneeValue", "${approver.username}"),
                property("task1", "assignee", "${approver.username}"))
                .filteredOn(s -> s.startsWith("createOrUpdateNestedObject {'elementId':'task1','propertyName':'loopCharacteristics'"))
                .hasSize(2).last().asString().contains("'collection':'${approvers}'", "'elementVariable':'approver'");
    }
}
