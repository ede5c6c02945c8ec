/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.grid;

import com.vaadin.flow.component.grid.Grid;

import io.jmix.flowui.kit.action.Action;
import io.jmix.flowui.model.CollectionContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A grid over a collection container: it shows the container's items, its selection is the
 * container's current item, and it holds actions by id. Actions listed as item actions are enabled
 * only while a row is selected.
 */
public class DataGrid<E> extends Grid<E> {

    protected CollectionContainer<E> container;
    protected final Map<String, Action> actions = new LinkedHashMap<>();
    protected final Set<Action> itemActions = new java.util.HashSet<>();

    public DataGrid() {
        addSelectionListener(event -> {
            E selected = event.getFirstSelectedItem().orElse(null);
            if (container != null && container.getItem() != selected) {
                container.setItem(selected);
            }
            updateActions();
        });
    }

    public CollectionContainer<E> getContainer() {
        return container;
    }

    public void setContainer(CollectionContainer<E> container) {
        this.container = container;
        container.addCollectionChangeListener(event -> refreshItems());
        container.addItemChangeListener(item -> {
            if (item == null) {
                deselectAll();
            } else if (!getSelectedItems().contains(item)) {
                select(item);
            }
        });
        refreshItems();
    }

    protected void refreshItems() {
        Set<E> selected = getSelectedItems();
        setItems(new ArrayList<>(container.getItems()));
        selected.stream().filter(container.getItems()::contains).forEach(this::select);
        updateActions();
    }

    public void addAction(Action action, boolean requiresSelection) {
        actions.put(action.getId(), action);
        if (requiresSelection) {
            itemActions.add(action);
        }
        updateActions();
    }

    public Action getAction(String id) {
        return actions.get(id);
    }

    public Collection<Action> getActions() {
        return actions.values();
    }

    protected void updateActions() {
        itemActions.forEach(action -> action.setEnabled(!getSelectedItems().isEmpty()));
    }

    public E getSingleSelectedItem() {
        return getSelectedItems().stream().findFirst().orElse(null);
    }
}
