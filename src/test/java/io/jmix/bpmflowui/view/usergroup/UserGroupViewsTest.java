package io.jmix.bpmflowui.view.usergroup;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.dom.Element;

import elemental.json.Json;
import elemental.json.JsonObject;

import io.jmix.bpm.entity.UserGroup;
import io.jmix.bpm.entity.UserGroupRole;
import io.jmix.bpm.entity.UserGroupType;
import io.jmix.bpm.entity.UserGroupUser;
import io.jmix.bpmflowui.test.BpmTestSupport;
import io.jmix.bpmflowui.test.TestViews;
import io.jmix.core.DataManager;
import io.jmix.core.security.UserRepository;
import io.jmix.flowui.Dialogs;
import io.jmix.flowui.ViewNavigators;
import io.jmix.flowui.component.UiComponentUtils;
import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.view.StandardListView;
import io.jmix.flowui.view.View;
import io.jmix.security.model.ResourceRole;
import io.jmix.security.role.ResourceRoleRepository;
import io.jmix.securityflowui.model.ResourceRoleModel;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.userdetails.User;

import static org.assertj.core.api.Assertions.assertThat;

class UserGroupViewsTest extends BpmTestSupport {

    /**
     * Every group is removed after each test, so the next one starts from an empty table.
     * listShowsStoredGroups relies on this for its exact match.
     */
    @AfterEach
    void removeGroups() {
        DataManager dataManager = bean(DataManager.class);
        dataManager.load(UserGroup.class).all().list().forEach(dataManager::remove);
    }

    @SuppressWarnings("unchecked")
    DataGrid<UserGroup> openListGrid() {
        bean(ViewNavigators.class).view(UserGroupListView.class).navigate();
        return (DataGrid<UserGroup>) UiComponentUtils.findComponent(bean(ViewNavigators.class).getCurrentView(),
                "userGroupsGrid").orElseThrow();
    }

    /**
     * Returns the topmost open view. It throws ClassCastException if that view is of another type.
     */
    static <V extends View<?>> V lastOpened(Class<V> type) {
        List<View<?>> views = TestViews.openViews();
        return type.cast(views.get(views.size() - 1));
    }

    /**
     * Exactly one option dialog must be open. It is removed from the list returned by getOpened
     * before the action with the given id runs.
     */
    void answer(String actionId) {
        List<Dialogs.OptionDialog> opened = bean(Dialogs.class).getOpened();
        assertThat(opened).hasSize(1);
        Stream.of(opened.remove(0).getActions()).filter(a -> a.getId().equals(actionId)).findFirst().orElseThrow()
                .actionPerform(null);
    }

    /**
     * Renders the column into a throwaway element and lets its data generator write the item into
     * a JSON object. The value under the first key is returned, so the renderer is expected to
     * write a single string.
     */
    static String cell(Grid.Column<UserGroupRole> column, UserGroupRole item) {
        JsonObject json = Json.createObject();
        column.getRenderer().render(new Element("div"), null).getDataGenerator().orElseThrow().generateData(item, json);
        return json.getString(json.keys()[0]);
    }

    @Test
    void listShowsStoredGroups() {
        DataManager dataManager = bean(DataManager.class);
        for (String code : List.of("g1", "g2")) {
            UserGroup group = dataManager.create(UserGroup.class);
            group.setCode(code);
            dataManager.save(group);
        }

        assertThat(openListGrid().getContainer().getItems()).extracting(UserGroup::getCode).containsExactly("g1", "g2");
    }

    @Test
    void usersGroupGetsUsersThenTurnsIntoRolesGroup() {
        UserRepository users = bean(UserRepository.class);
        List.of("alice", "bob").forEach(name -> users.addUser(User.withUsername(name).password("").build()));
        ResourceRoleRepository roles = bean(ResourceRoleRepository.class);
        roles.addRole(new ResourceRole("manager", "Manager"));
        roles.addRole(new ResourceRole("clerk", "Clerk"));
        DataGrid<UserGroup> groupsGrid = openListGrid();
        DataManager dataManager = bean(DataManager.class);

        groupsGrid.getAction("create").actionPerform(null);
        UserGroupDetailView detail = lastOpened(UserGroupDetailView.class);
        ((TextField) UiComponentUtils.findComponent(detail, "codeField").orElseThrow()).setValue("sales");
        detail.typeField.setValue(UserGroupType.USERS);
        // The duplicate "alice" and the null entry must not be added, which leaves alice and bob.
        // After the null entry the add button stays disabled.
        for (String name : new String[]{"alice", "alice", "bob", null}) {
            detail.userSuggestionField.setValue(name);
            detail.usernameAddBtn.click();
        }
        assertThat(detail.usernameAddBtn.isEnabled()).isFalse();
        detail.getViewAction("saveAction").actionPerform(null);
        UserGroup saved = dataManager.load(UserGroup.class).id(groupsGrid.getContainer().getItems().get(0).getId()).one();
        assertThat(saved.getCode()).isEqualTo("sales");
        assertThat(saved.getUserGroupUsers()).extracting(UserGroupUser::getUsername).containsExactly("alice", "bob");

        groupsGrid.select(groupsGrid.getContainer().getItems().get(0));
        groupsGrid.getAction("edit").actionPerform(null);
        detail = lastOpened(UserGroupDetailView.class);
        // Switching a users group to roles asks for confirmation. "no" restores USERS on both the
        // entity and the field and keeps both users.
        detail.typeField.setValue(UserGroupType.ROLES);
        answer("no");
        assertThat(detail.getEditedEntity().getType()).isEqualTo(UserGroupType.USERS);
        assertThat(detail.typeField.getValue()).isEqualTo(UserGroupType.USERS);
        assertThat(detail.userGroupUsersDc.getItems()).hasSize(2);
        detail.typeField.setValue(UserGroupType.ROLES);
        // "yes" drops the users and shows the roles box.
        answer("yes");
        assertThat(detail.userGroupUsersDc.getItems()).isEmpty();
        assertThat(detail.rolesBox.isVisible()).isTrue();

        // The second lookup picks "manager" again, and it must not be duplicated. The order stays
        // manager, then clerk.
        for (List<String> picked : List.of(List.of("manager"), List.of("clerk", "manager"))) {
            detail.userGroupRolesGrid.getAction("add").actionPerform(null);
            StandardListView<ResourceRoleModel> lookup = lastOpened(StandardListView.class);
            lookup.getLookupComponent().getContainer().getItems().stream()
                    .filter(m -> picked.contains(m.getCode())).forEach(lookup.getLookupComponent()::select);
            lookup.getViewAction("selectAction").actionPerform(null);
        }
        Grid.Column<UserGroupRole> nameColumn = detail.userGroupRolesGrid.getColumns().get(0);
        // The first column shows the role's name from the repository, not its code.
        assertThat(detail.userGroupRolesDc.getItems()).extracting(r -> cell(nameColumn, r)).containsExactly("Manager", "Clerk");
        detail.getViewAction("saveAction").actionPerform(null);
        saved = dataManager.load(UserGroup.class).id(saved.getId()).one();
        assertThat(saved.getUserGroupRoles()).extracting(UserGroupRole::getRoleCode).containsExactly("manager", "clerk");
        assertThat(saved.getUserGroupUsers()).isEmpty();
        // The user rows must be deleted from the database, not only detached from the group.
        assertThat(dataManager.load(UserGroupUser.class).query("select u from bpm_UserGroupUser u where u.userGroup = :g")
                .parameter("g", saved).list()).isEmpty();
    }
}
