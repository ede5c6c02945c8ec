/*
 * Lists the execution listeners of one BPMN element and keeps the modeler in step with them.
 * setParentModelElement loads the element's listener list into the container, and setModeler must
 * also be called before the list changes. Any add, remove or set-item change on the container, and
 * each move up or move down, rebuilds every listener of that element in the modeler from the
 * container. Create and edit open ExecutionListenerEdit with this view's data context as the
 * parent context.
 */
package io.jmix.bpmflowui.view.modeler.properties.executionlistener;

import io.jmix.bpmflowui.model.ExecutionListenerModel;
import io.jmix.bpmflowui.model.HasBusinessId;
import io.jmix.bpmflowui.model.HasExecutionListeners;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.BpmnModeler;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateListenerCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.RemoveExtensionElementsCmd;
import io.jmix.bpmflowui.util.ModelerPropsPanelUiHelper;
import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.kit.action.ActionPerformedEvent;
import io.jmix.flowui.kit.component.button.JmixButton;
import io.jmix.flowui.model.CollectionChangeType;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.model.DataContext;
import io.jmix.flowui.view.StandardListView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@ViewController("bpm_ExecutionListenersFragment")
@ViewDescriptor("execution-listeners-fragment.xml")
public class ExecutionListenersFragment extends StandardListView<ExecutionListenerModel> {
    @Autowired
    protected DialogWindows dialogWindows;
    @Autowired
    protected ModelerPropsPanelUiHelper modelerPropsPanelUiHelper;

    @ViewComponent
    protected DataContext dataContext;
    @ViewComponent
    protected CollectionContainer<ExecutionListenerModel> executionListenersDc;
    @ViewComponent
    protected DataGrid<ExecutionListenerModel> executionListenersTable;
    @ViewComponent
    private JmixButton createButton;
    @ViewComponent
    private JmixButton deleteButton;
    @ViewComponent
    private JmixButton editButton;

    /**
     * Set through setModeler; every rebuild uses it, so it must be set before any listener is
     * added, removed or moved.
     */
    protected BpmnModeler modeler;
    /**
     * Only its business id is used, to address the modeler commands at this element.
     */
    protected HasBusinessId parentModelElement;

    @Subscribe(id = "executionListenersDc", target = Target.DATA_CONTAINER)
    protected void onExecutionListenersDcCollectionChange(CollectionContainer.CollectionChangeEvent<ExecutionListenerModel> event) {
        CollectionChangeType changeType = event.getChangeType();
        // Only these three change types trigger a rebuild; any other type, such as a refresh,
        // leaves the modeler untouched.
        if (changeType == CollectionChangeType.ADD_ITEMS
                || changeType == CollectionChangeType.REMOVE_ITEMS
                || changeType == CollectionChangeType.SET_ITEM) {
            updateExecutionListenersInModeler();
        }
    }

    @Subscribe("executionListenersTable.create")
    protected void onExecutionListenersTableCreateActionPerformed(ActionPerformedEvent event) {
        dialogWindows.detail(executionListenersTable)
                .newEntity()
                .withViewClass(ExecutionListenerEdit.class)
                .withParentDataContext(dataContext)
                .open();
    }

    @Subscribe("executionListenersTable.edit")
    protected void onExecutionListenersTableEditActionPerformed(ActionPerformedEvent event) {
        dialogWindows.detail(executionListenersTable)
                .withViewClass(ExecutionListenerEdit.class)
                .withParentDataContext(dataContext)
                .open();
    }

    protected void updateExecutionListenersInModeler() {
        // Full rebuild: all flowable:ExecutionListener extension elements of the parent are
        // removed, then one is created per container item in container order, so the modeler
        // follows the grid's order. With two listeners this sends one remove command and two
        // create commands.
        modeler.removeExtensionElements(new RemoveExtensionElementsCmd(parentModelElement.getBusinessId(), "flowable:ExecutionListener"));
        executionListenersDc.getItems().forEach(executionListenerModel -> {
            Map<String, Object> executionListenerProperties = new HashMap<>();
            executionListenerProperties.put("event", executionListenerModel.getEvent());
            // The entity's className is sent under the key "class"; the unused kinds are included
            // as null values.
            executionListenerProperties.put("class", executionListenerModel.getClassName());
            executionListenerProperties.put("expression", executionListenerModel.getExpression());
            executionListenerProperties.put("delegateExpression", executionListenerModel.getDelegateExpression());

            List<Map<String, Object>> fields = new ArrayList<>();
            // A listener with null fields is sent with an empty field list.
            if (executionListenerModel.getFields() != null) {
                fields = executionListenerModel.getFields().stream()
                        .map(fieldModel -> {
                            Map<String, Object> map = new HashMap<>();
                            map.put("name", fieldModel.getName());
                            map.put("string", fieldModel.getString());
                            map.put("stringValue", fieldModel.getStringValue());
                            map.put("expression", fieldModel.getExpression());
                            return map;
                        }).collect(Collectors.toList());
            }

            modeler.createListener(new CreateListenerCmd(parentModelElement.getBusinessId(), "flowable:ExecutionListener", executionListenerProperties, fields));
        });
    }

    @Subscribe("executionListenersTable.moveUp")
    protected void onExecutionListenersTableMoveUpActionPerformed(ActionPerformedEvent event) {
        // The rebuild is passed to the helper as a callback, so the modeler can follow the new row
        // order.
        modelerPropsPanelUiHelper.moveTableItemUp(executionListenersDc,
                executionListenersTable, this::updateExecutionListenersInModeler);
    }

    @Subscribe("executionListenersTable.moveDown")
    protected void onExecutionListenersTableMoveDownActionPerformed(ActionPerformedEvent event) {
        modelerPropsPanelUiHelper.moveTableItemDown(executionListenersDc,
                executionListenersTable, this::updateExecutionListenersInModeler);
    }

    public void setModeler(BpmnModeler modeler) {
        this.modeler = modeler;
    }

    public void setParentModelElement(HasExecutionListeners parentModelElement) {
        this.parentModelElement = parentModelElement;
        // Passing the element as HasExecutionListeners guarantees a listener list to load; the
        // same object is kept for its business id.
        this.executionListenersDc.setItems(parentModelElement.getExecutionListeners());
        removeButtonsText();
    }

    /**
     * Clears the text on the create, delete and edit buttons.
     */
    private void removeButtonsText() {
        List.of(createButton, deleteButton, editButton).forEach(
                button -> button.setText(null)
        );
    }
}
