/*
 * Lists the process definitions the effective user may start and opens the start form for the
 * chosen one. On init and on the grid's refresh action, the container is refilled from the
 * Flowable repository. Only the latest active version of each definition is kept, ordered by name,
 * and only those startable by the user or one of the user's group codes. When a tenant provider is
 * present and multitenancy is active, the list is also limited to the current user's tenant.
 * Starting re-queries the repository by the selected key rather than using the loaded row, so a
 * definition suspended since loading is reported instead of opened.
 */
package io.jmix.bpmflowui.view.startprocess;

import com.vaadin.flow.router.Route;

import io.jmix.bpm.entity.ProcessDefinitionData;
import io.jmix.bpm.entity.UserGroup;
import io.jmix.bpm.multitenancy.BpmTenantProvider;
import io.jmix.bpm.service.UserGroupService;
import io.jmix.bpm.util.FlowableEntitiesConverter;
import io.jmix.bpmflowui.processform.ProcessFormViews;
import io.jmix.core.usersubstitution.CurrentUserSubstitution;
import io.jmix.flowui.Notifications;
import io.jmix.flowui.kit.action.ActionPerformedEvent;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.view.DefaultMainViewParent;
import io.jmix.flowui.view.DialogMode;
import io.jmix.flowui.view.LookupComponent;
import io.jmix.flowui.view.MessageBundle;
import io.jmix.flowui.view.StandardListView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.repository.ProcessDefinitionQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Route(value = "bpm/startprocess", layout = DefaultMainViewParent.class)
@ViewController("bpm_StartProcess")
@ViewDescriptor("start-process-view.xml")
@LookupComponent("processDefinitionsGrid")
@DialogMode(width = "50em", height = "37.5em")
public class StartProcessView extends StandardListView<ProcessDefinitionData> {
    private static final Logger log = LoggerFactory.getLogger(StartProcessView.class);

    @Autowired
    protected RepositoryService repositoryService;
    @Autowired
    protected FlowableEntitiesConverter entitiesConverter;
    @Autowired
    protected CurrentUserSubstitution currentUserSubstitution;
    @Autowired
    protected ProcessFormViews processFormViews;
    @Autowired
    private Notifications notifications;
    @Autowired
    private MessageBundle messageBundle;
    /**
     * Optional bean, so it is null when no provider exists; both queries check for null before
     * filtering by tenant.
     */
    @Autowired(required = false)
    protected BpmTenantProvider bpmTenantProvider;
    @Autowired
    protected UserGroupService userGroupService;

    @ViewComponent
    protected CollectionContainer<ProcessDefinitionData> processDefinitionsDc;

    @Subscribe
    public void onInit(final InitEvent event) {
        fillProcessDefinitionsDc();
    }

    @Subscribe("processDefinitionsGrid.refresh")
    public void onProcessDefinitionsGridRefresh(final ActionPerformedEvent event) {
        fillProcessDefinitionsDc();
    }

    protected void fillProcessDefinitionsDc() {
        // Takes the effective user, so under substitution the list reflects the substituted user's
        // name and groups rather than the logged-in user's.
        String currentUsername = currentUserSubstitution.getEffectiveUser().getUsername();
        // Group codes go into the starter check below alongside the username.
        List<String> currentUserGroupsCodes = userGroupService.getUserGroups(currentUsername).stream()
                .map(UserGroup::getCode)
                .collect(Collectors.toList());

        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();
        // Without an active tenant provider the query is not narrowed by tenant.
        if (bpmTenantProvider != null && bpmTenantProvider.isMultitenancyActive()) {
            processDefinitionQuery.processDefinitionTenantId(bpmTenantProvider.getCurrentUserTenantId());
        }

        // The Flowable results are converted into ProcessDefinitionData entities because the
        // grid's container holds that type.
        List<ProcessDefinitionData> processDefinitionData = processDefinitionQuery.latestVersion()
                .active()
                .orderByProcessDefinitionName()
                .startableByUserOrGroups(currentUsername, currentUserGroupsCodes).asc()
                .list()
                .stream()
                .map(entitiesConverter::createProcessDefinitionData)
                .collect(Collectors.toList());

        // setItems replaces the previous contents, so a refresh does not duplicate rows.
        processDefinitionsDc.setItems(processDefinitionData);
    }

    @Subscribe("processDefinitionsGrid.startProcess")
    public void onProcessDefinitionsGridStartProcess(final ActionPerformedEvent event) {
        // The container's current item is the row selected in the grid.
        String processDefinitionKey = processDefinitionsDc.getItem().getKey();

        // Looks the definition up again by key, which picks up the newest active version and
        // notices one that is no longer active.
        ProcessDefinition processDefinition = findLatestProcessDefinition(processDefinitionKey);
        // Null means no matching active latest version was found; the user gets an error
        // notification naming the key, and nothing opens.
        if (processDefinition == null) {
            log.error("The latest process definition with key {} not found", processDefinitionKey);
            notifications.create(messageBundle.formatMessage("startProcessView.processDefinitionNotFound", processDefinitionKey))
                    .withType(Notifications.Type.ERROR)
                    .show();
        } else {
            // The form is opened with this view as its origin.
            processFormViews.openStartProcessForm(processDefinition, this);
        }
    }

    @Nullable
    protected ProcessDefinition findLatestProcessDefinition(String processDefinitionKey) {
        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();
        if (bpmTenantProvider != null && bpmTenantProvider.isMultitenancyActive()) {
            processDefinitionQuery.processDefinitionTenantId(bpmTenantProvider.getCurrentUserTenantId());
        }
        List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionKey(processDefinitionKey)
                .latestVersion()
                .active()
                .list();

        // Takes the first hit; a null or empty list yields null, which the caller reports as an
        // error.
        return !CollectionUtils.isEmpty(processDefinitions) ? processDefinitions.get(0) : null;
    }
}
