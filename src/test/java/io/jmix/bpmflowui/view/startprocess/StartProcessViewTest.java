package io.jmix.bpmflowui.view.startprocess;

import com.vaadin.flow.component.html.Span;

import io.jmix.bpm.entity.ProcessDefinitionData;
import io.jmix.bpm.entity.UserGroup;
import io.jmix.bpm.entity.UserGroupRole;
import io.jmix.bpm.entity.UserGroupType;
import io.jmix.bpm.entity.UserGroupUser;
import io.jmix.bpm.multitenancy.BpmTenantProvider;
import io.jmix.bpmflowui.test.BpmTestSupport;
import io.jmix.bpmflowui.test.TestViews;
import io.jmix.bpmflowui.view.defaultstartform.DefaultStartProcessForm;
import io.jmix.core.DataManager;
import io.jmix.flowui.Notifications;
import io.jmix.flowui.ViewNavigators;
import io.jmix.flowui.component.UiComponentUtils;
import io.jmix.flowui.component.grid.DataGrid;

import java.util.List;

import org.flowable.engine.RepositoryService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import static org.assertj.core.api.Assertions.assertThat;

class StartProcessViewTest extends BpmTestSupport {

    /**
     * The placeholders are the process key, the display name and extra attributes on the process
     * element, such as candidate starters.
     */
    static final String PROCESS = """
            <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL"
                         xmlns:flowable="http://flowable.org/bpmn" targetNamespace="test">
              <process id="%s" name="%s" isExecutable="true" %s>
                <startEvent id="start"/>
                <sequenceFlow id="f1" sourceRef="start" targetRef="task"/>
                <userTask id="task"/>
              </process>
            </definitions>""";

    void deploy(String key, String name, String starters) {
        deploy(PROCESS.formatted(key, name, starters));
    }

    /**
     * Navigation replaces the current view, which is then read back as the StartProcessView.
     */
    StartProcessView open() {
        bean(ViewNavigators.class).view(StartProcessView.class).navigate();
        return (StartProcessView) bean(ViewNavigators.class).getCurrentView();
    }

    @SuppressWarnings("unchecked")
    static DataGrid<ProcessDefinitionData> grid(StartProcessView view) {
        return (DataGrid<ProcessDefinitionData>) UiComponentUtils.findComponent(view, "processDefinitionsGrid").orElseThrow();
    }

    static List<String> names(StartProcessView view) {
        return view.processDefinitionsDc.getItems().stream().map(ProcessDefinitionData::getName).toList();
    }

    /**
     * The group is only created, not saved; callers save it and remove it themselves.
     */
    UserGroup group(String code, UserGroupType type) {
        UserGroup group = bean(DataManager.class).create(UserGroup.class);
        group.setCode(code);
        group.setType(type);
        return group;
    }

    /**
     * alice can start pAlpha through the users group "sales" and pCharlie through the roles group
     * "managers" via role "manager". pDelta is only for bob and pEcho is suspended. Only the
     * latest pBravo version, "Bravo v2", appears. Items are sorted by name.
     */
    @Test
    void listsStartableDefinitionsRefreshesAndStartsSelected() {
        DataManager dataManager = bean(DataManager.class);
        UserGroup sales = group("sales", UserGroupType.USERS);
        UserGroupUser member = dataManager.create(UserGroupUser.class);
        member.setUsername("alice");
        sales.setUserGroupUsers(List.of(member));
        UserGroup managers = group("managers", UserGroupType.ROLES);
        UserGroupRole role = dataManager.create(UserGroupRole.class);
        role.setRoleCode("manager");
        managers.setUserGroupRoles(List.of(role));
        List<UserGroup> saved = List.of(dataManager.save(sales), dataManager.save(managers));
        try {
            login("alice", "manager");
            deploy("pBravo", "Bravo", "flowable:candidateStarterUsers=\"alice\"");
            deploy("pBravo", "Bravo v2", "flowable:candidateStarterUsers=\"alice\"");
            deploy("pAlpha", "Alpha", "flowable:candidateStarterGroups=\"sales\"");
            deploy("pCharlie", "Charlie", "flowable:candidateStarterGroups=\"managers\"");
            deploy("pDelta", "Delta", "flowable:candidateStarterUsers=\"bob\"");
            deploy("pEcho", "Echo", "flowable:candidateStarterUsers=\"alice\"");
            RepositoryService repositoryService = bean(RepositoryService.class);
            repositoryService.suspendProcessDefinitionByKey("pEcho");

            StartProcessView view = open();
            assertThat(names(view)).containsExactly("Alpha", "Bravo v2", "Charlie");
            DataGrid<ProcessDefinitionData> grid = grid(view);
            // With nothing selected the start action is disabled.
            assertThat(grid.getAction("startProcess").isEnabled()).isFalse();
            assertThat(List.of(grid.getAction("startProcess").getText(), grid.getAction("refresh").getText()))
                    .containsExactly("Start process", "Refresh");

            // A definition deployed after the view opened appears only after refresh.
            deploy("pAaron", "Aaron", "flowable:candidateStarterUsers=\"alice\"");
            grid.getAction("refresh").actionPerform(null);
            assertThat(names(view)).containsExactly("Aaron", "Alpha", "Bravo v2", "Charlie");

            // pAlpha is suspended after it was listed. Index 1 is still Alpha, and starting it
            // must fail with an error notification.
            repositoryService.suspendProcessDefinitionByKey("pAlpha");
            grid.select(view.processDefinitionsDc.getItems().get(1));
            grid.getAction("startProcess").actionPerform(null);
            assertThat(bean(Notifications.class).getShown()).containsExactly(new Notifications.Shown(
                    "The latest active process definition with key pAlpha was not found", Notifications.Type.ERROR));

            // Index 3 is Charlie in the order Aaron, Alpha, Bravo v2, Charlie.
            grid.select(view.processDefinitionsDc.getItems().get(3));
            grid.getAction("startProcess").actionPerform(null);
            assertThat(TestViews.openViews().get(TestViews.openViews().size() - 1))
                    .isInstanceOfSatisfying(DefaultStartProcessForm.class, form -> assertThat(((Span) UiComponentUtils
                            .findComponent(form, "processNameLabel").orElseThrow()).getText()).isEqualTo("Charlie"));
        } finally {
            saved.forEach(dataManager::remove);
        }
    }

    @Test
    void filtersByTenantOfActiveProvider() {
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) context().getBeanFactory();
        // The provider reports multitenancy as active with tenant t1.
        beanFactory.registerSingleton("testTenantProvider", new BpmTenantProvider() {
            @Override
            public boolean isMultitenancyActive() {
                return true;
            }

            @Override
            public String getCurrentUserTenantId() {
                return "t1";
            }
        });
        try {
            // All three definitions share one starter so that only the tenant separates them. Both
            // tenants reuse the key pTenant.
            String starter = "flowable:candidateStarterUsers=\"admin\"";
            for (String tenant : List.of("t1", "t2")) {
                deployments.add(bean(RepositoryService.class).createDeployment().tenantId(tenant)
                        .addString("p.bpmn20.xml", PROCESS.formatted("pTenant", "Tenant " + tenant, starter))
                        .deploy().getId());
            }
            deploy("pNoTenant", "No tenant", starter);

            assertThat(names(open())).containsExactly("Tenant t1");
        } finally {
            // The singleton is destroyed in finally so that the tenant provider does not leak into
            // other tests.
            beanFactory.destroySingleton("testTenantProvider");
        }
    }
}
