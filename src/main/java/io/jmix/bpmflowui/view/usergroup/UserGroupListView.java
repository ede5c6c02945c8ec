/*
 * Lists user groups in a grid, reachable by its route or as a lookup dialog; the class adds
 * nothing beyond the standard list view and its XML descriptor.
 */
package io.jmix.bpmflowui.view.usergroup;

import com.vaadin.flow.router.Route;

import io.jmix.bpm.entity.UserGroup;
import io.jmix.flowui.view.DefaultMainViewParent;
import io.jmix.flowui.view.DialogMode;
import io.jmix.flowui.view.LookupComponent;
import io.jmix.flowui.view.StandardListView;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

@Route(value = "bpm/usergroups", layout = DefaultMainViewParent.class)
@ViewController("bpm_UserGroup.list")
@ViewDescriptor("user-group-list-view.xml")
@LookupComponent("userGroupsGrid")
@DialogMode(width = "50em", height = "37.5em")
public class UserGroupListView extends StandardListView<UserGroup> {
}
