/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.action;

import com.vaadin.flow.component.Component;

import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.component.UiComponentUtils;
import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.kit.action.BaseAction;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.model.DataContext;
import io.jmix.flowui.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A grid action, by type: "list_create" and "list_edit" open the entity's detail view, "list_remove"
 * removes the selected rows, "list_add" adds rows picked in a lookup view (through the installed
 * transformation), "list_refresh" reloads the container; other types do nothing of their own.
 */
public class ListAction extends BaseAction {

    @Autowired
    protected DialogWindows dialogWindows;

    protected final String type;
    protected DataGrid<Object> target;
    protected String lookupViewId;
    protected Function<Collection<Object>, Collection<Object>> transformation;

    public ListAction(String id, String type) {
        super(id);
        this.type = type;
    }

    public boolean isItemAction() {
        return "list_edit".equals(type) || "list_remove".equals(type) || "list_itemTracking".equals(type);
    }

    @SuppressWarnings("unchecked")
    public void setTarget(DataGrid<?> target) {
        this.target = (DataGrid<Object>) target;
    }

    public void setLookupViewId(String lookupViewId) {
        this.lookupViewId = lookupViewId;
    }

    public void setTransformation(Function<Collection<Object>, Collection<Object>> transformation) {
        this.transformation = transformation;
    }

    @Override
    protected void execute(Component component) {
        CollectionContainer<Object> container = target.getContainer();
        View<?> view = UiComponentUtils.findView(target);
        switch (type) {
            case "list_create" -> dialogWindows.detail(target).newEntity().open();
            case "list_edit" -> dialogWindows.detail(target).open();
            // The selected rows go at once; Jmix's remove action asks for confirmation first by
            // default.
            case "list_remove" -> {
                DataContext dataContext = view.getViewData().getDataContext();
                for (Object item : new ArrayList<>(target.getSelectedItems())) {
                    container.getMutableItems().remove(item);
                    dataContext.remove(item);
                }
            }
            case "list_add" -> dialogWindows.lookup(view, lookupViewId, container.getEntityClass(), selected -> {
                Collection<Object> items = new ArrayList<>(transformation != null ? transformation.apply(selected) : selected);
                items.removeIf(container.getItems()::contains);
                container.getMutableItems().addAll(items);
            }).open();
            case "list_refresh" -> view.getViewData().load();
            default -> {
            }
        }
    }
}
