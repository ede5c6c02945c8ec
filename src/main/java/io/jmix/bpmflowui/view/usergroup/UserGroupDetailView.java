/*
 * Edits a user group whose type decides which members it holds: a ROLES group shows the roles box,
 * a USERS group shows the usernames box, and any other type shows neither. Visibility is set
 * before the view is shown and again each time the type is changed and accepted. Leaving ROLES or
 * USERS while members exist asks for confirmation: yes discards all members through the data
 * context, no restores the old type. Users are added by username from a combo box through a button
 * or Enter. Roles are added through the grid's add action, whose transformation turns the picked
 * role models into UserGroupRole entities. Both paths skip entries the group already has.
 */
package io.jmix.bpmflowui.view.usergroup;

import com.google.common.base.Strings;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.Route;

import io.jmix.bpm.entity.UserGroup;
import io.jmix.bpm.entity.UserGroupRole;
import io.jmix.bpm.entity.UserGroupType;
import io.jmix.bpm.entity.UserGroupUser;
import io.jmix.core.DataManager;
import io.jmix.core.Messages;
import io.jmix.core.security.UserRepository;
import io.jmix.flowui.Dialogs;
import io.jmix.flowui.action.DialogAction;
import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.model.DataContext;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.DefaultMainViewParent;
import io.jmix.flowui.view.DialogMode;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.Install;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;
import io.jmix.security.model.ResourceRole;
import io.jmix.security.role.ResourceRoleRepository;
import io.jmix.securityflowui.model.ResourceRoleModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;

@Route(value = "bpm/usergroups/:id", layout = DefaultMainViewParent.class)
@ViewController("bpm_UserGroup.detail")
@ViewDescriptor("user-group-detail-view.xml")
@EditedEntityContainer("userGroupDc")
@DialogMode(width = "50em")
public class UserGroupDetailView extends StandardDetailView<UserGroup> {

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private DataManager dataManager;

    @Autowired
    private ResourceRoleRepository roleRepository;

    @Autowired
    private Dialogs dialogs;

    @Autowired
    private Messages messages;

    @ViewComponent
    protected CollectionContainer<UserGroupUser> userGroupUsersDc;

    @ViewComponent
    protected CollectionContainer<UserGroupRole> userGroupRolesDc;

    @ViewComponent
    protected VerticalLayout rolesBox;

    @ViewComponent
    protected VerticalLayout usernamesBox;

    @ViewComponent
    protected ComboBox<String> userSuggestionField;

    @ViewComponent
    protected Button usernameAddBtn;

    @ViewComponent
    protected ComboBox<UserGroupType> typeField;

    @ViewComponent
    protected DataGrid<UserGroupRole> userGroupRolesGrid;

    @Subscribe
    public void onInit(final InitEvent event) {
        // The roles grid shows the role's display name, looked up by its stored code at render
        // time.
        userGroupRolesGrid.addColumn(
                userGroupRole -> {
                    ResourceRole role = roleRepository.getRoleByCode(userGroupRole.getRoleCode());
                    return role.getName();
                });
    }

    @Subscribe
    public void onBeforeShow(final BeforeShowEvent event) {
        // Hides whichever box does not match the current type before the form appears.
        setComponentsVisibilityByType();
        initUserAddMechanism();
    }

    protected void initUserAddMechanism() {
        // Suggestions are loaded once per showing, so users created afterwards are offered only
        // when the view is opened again.
        userSuggestionField.setItems(userRepository.getByUsernameLike("").stream()
                .map(UserDetails::getUsername)
                .collect(Collectors.toList()));
        // Enter triggers the button's click, which goes through onUsernameAddBtnClick like a mouse
        // click.
        usernameAddBtn.addClickShortcut(Key.ENTER);
        // The button is enabled only while a non-empty username is selected; clearing the field
        // after an add disables it again.
        userSuggestionField.addValueChangeListener(
                event -> {
                    usernameAddBtn.setEnabled(!Strings.isNullOrEmpty(event.getValue()));
                });
    }

    protected void addUserGroupUserToUserGroup(String username) {
        UserGroup currentUserGroup = getEditedEntity();

        // A null member collection counts as empty. The check is by exact username, so adding a
        // name that is already present does nothing.
        List<String> currentUsernames = Optional.ofNullable(currentUserGroup.getUserGroupUsers())
                .orElse(new ArrayList<>()).stream()
                .map(UserGroupUser::getUsername)
                .collect(Collectors.toList());

        if (!currentUsernames.contains(username)) {
            // Created through the view's data context so it is tracked with the edited group;
            // adding it to the container is what makes it appear in the list.
            UserGroupUser userGroupUser = getDataContext().create(UserGroupUser.class);
            userGroupUser.setUserGroup(currentUserGroup);
            userGroupUser.setUsername(username);
            userGroupUsersDc.getMutableItems().add(userGroupUser);
        }
    }

    /**
     * Fires for every property of the edited group; only changes to "type" are acted on.
     */
    @Subscribe(id = "userGroupDc", target = Target.DATA_CONTAINER)
    public void onUserGroupDcItemPropertyChange(final InstanceContainer.ItemPropertyChangeEvent<UserGroup> event) {
        if ("type".equals(event.getProperty())) {
            // With no previous type there is nothing to confirm, so members are cleared and
            // visibility is updated directly.
            if (event.getPrevValue() != null) {
                String prevValue = ((UserGroupType) event.getPrevValue()).name();
                // Compares enum names case-insensitively. Example: switching ROLES to USERS while
                // two roles are listed opens the dialog, but with no users or roles it switches at
                // once.
                if (("roles".equalsIgnoreCase(prevValue) || "users".equalsIgnoreCase(prevValue))
                        && (!userGroupUsersDc.getMutableItems().isEmpty() || !userGroupRolesDc.getMutableItems().isEmpty())) {
                    // The dialog does not block; the entity already carries the new type while it
                    // is open, so NO has to put the old value back.
                    dialogs.createOptionDialog()
                            .withHeader(messages.getMessage("io.jmix.bpmflowui.view.usergroup", "userGroupDetailView.typeChangeDialogCaption"))
                            .withText(messages.getMessage("io.jmix.bpmflowui.view.usergroup", "userGroupDetailView.typeChangeDialogMessage"))
                            .withActions(
                                    new DialogAction(DialogAction.Type.YES)
                                            .withHandler(e -> updateUserGroupType()),
                                    new DialogAction(DialogAction.Type.NO)
                                            .withHandler(e -> preventGroupTypeChange(event))
                            )
                            .open();
                } else {
                    updateUserGroupType();
                }
            } else {
                updateUserGroupType();
            }

        }
    }

    protected void updateUserGroupType() {
        // Each member is removed from the data context before the containers are cleared, because
        // clearing first would leave nothing to iterate. Removing through the context makes the
        // deletions part of the next save.
        userGroupUsersDc.getMutableItems().forEach(e -> getDataContext().remove(e));
        userGroupRolesDc.getMutableItems().forEach(e -> getDataContext().remove(e));

        userGroupUsersDc.getMutableItems().clear();
        userGroupRolesDc.getMutableItems().clear();

        // Shows the box that matches the newly accepted type.
        setComponentsVisibilityByType();
    }

    protected void setComponentsVisibilityByType() {
        UserGroupType type = getEditedEntity().getType();

        rolesBox.setVisible(type == UserGroupType.ROLES);
        usernamesBox.setVisible(type == UserGroupType.USERS);
    }

    @Subscribe("usernameAddBtn")
    public void onUsernameAddBtnClick(final ClickEvent<Button> event) {
        // A null or empty value does nothing; after adding, clearing the field resets the input
        // for the next name.
        if(!Strings.isNullOrEmpty(userSuggestionField.getValue())) {
            addUserGroupUserToUserGroup(userSuggestionField.getValue());
            userSuggestionField.clear();
        }
    }

    protected void preventGroupTypeChange(InstanceContainer.ItemPropertyChangeEvent<UserGroup> event) {
        InstanceContainer<UserGroup> source = event.getSource();
        UserGroupType prevValue = (UserGroupType) event.getPrevValue();

        // Muting the container keeps the restored value from firing the type listener again, which
        // would otherwise re-run the confirmation or clear members.
        source.mute();
        // Both the field and the entity get the old value so the display and the data agree.
        typeField.setValue(prevValue);
        source.getItem().setType(prevValue);
        source.unmute();
    }

    @Install(to = "userGroupRolesGrid.add", subject = "transformation")
    protected Collection<UserGroupRole> userGroupRolesGridAddTransformation(Collection<ResourceRoleModel> selectedRoleModels) {
        UserGroup currentUserGroup = getEditedEntity();

        // Codes already in the group, with a null collection treated as empty.
        List<String> currentRoleCodes = Optional.ofNullable(currentUserGroup.getUserGroupRoles())
                .orElse(Collections.emptyList()).stream()
                .map(UserGroupRole::getRoleCode)
                .collect(Collectors.toList());

        // Only role codes not already in the group pass. Example: the group holds A and the user
        // picks A and B, so a single entity for B is returned.
        return selectedRoleModels.stream()
                .filter(selected -> !currentRoleCodes.contains(selected.getCode()))
                .map(selected -> {
                    // The returned entities are what the add action places into the roles
                    // container, each linked to the edited group by its code.
                    UserGroupRole userGroupRole = dataManager.create(UserGroupRole.class);
                    userGroupRole.setUserGroup(currentUserGroup);
                    userGroupRole.setRoleCode(selected.getCode());
                    return userGroupRole;
                })
                .collect(Collectors.toList());
    }

    /**
     * Member creation and removal in this view go through this single data context.
     */
    private DataContext getDataContext() {
        return getViewData().getDataContext();
    }
}
