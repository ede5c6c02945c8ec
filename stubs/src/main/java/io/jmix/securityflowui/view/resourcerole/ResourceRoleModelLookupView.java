/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.securityflowui.view.resourcerole;

import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.view.LookupComponent;
import io.jmix.flowui.view.StandardListView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;
import io.jmix.security.role.ResourceRoleRepository;
import io.jmix.securityflowui.model.ResourceRoleModel;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Selection of resource roles: the roles of the repository, as models.
 */
@ViewController("sec_ResourceRoleModel.lookup")
@ViewDescriptor("resource-role-model-lookup-view.xml")
@LookupComponent("roleModelsGrid")
public class ResourceRoleModelLookupView extends StandardListView<ResourceRoleModel> {

    @Autowired
    protected ResourceRoleRepository roleRepository;

    @ViewComponent
    protected CollectionContainer<ResourceRoleModel> roleModelsDc;

    @Subscribe
    public void onInit(InitEvent event) {
        roleModelsDc.setItems(roleRepository.getAllRoles().stream().map(role -> {
            ResourceRoleModel model = new ResourceRoleModel();
            model.setCode(role.getCode());
            model.setName(role.getName());
            return model;
        }).toList());
    }
}
