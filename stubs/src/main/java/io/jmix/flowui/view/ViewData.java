/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.view;

import io.jmix.core.DataManager;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.model.DataContext;
import io.jmix.flowui.model.InstanceContainer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data of a view: its data context and containers by id.
 */
public class ViewData {

    protected DataContext dataContext;
    protected DataManager dataManager;
    protected final Map<String, InstanceContainer<?>> containers = new LinkedHashMap<>();

    public DataContext getDataContext() {
        return dataContext;
    }

    public void setDataContext(DataContext dataContext, DataManager dataManager) {
        this.dataContext = dataContext;
        this.dataManager = dataManager;
    }

    @SuppressWarnings("unchecked")
    public <C extends InstanceContainer<?>> C getContainer(String id) {
        return (C) containers.get(id);
    }

    public void registerContainer(String id, InstanceContainer<?> container) {
        containers.put(id, container);
    }

    public Map<String, InstanceContainer<?>> getContainers() {
        return containers;
    }

    /**
     * Loads every collection container that has a query.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load() {
        for (InstanceContainer<?> container : containers.values()) {
            // Loads every queried container on show, while Jmix loads through data loaders only
            // when triggered, for example by a DataLoadCoordinator.
            if (container instanceof CollectionContainer c && c.getQuery() != null) {
                c.setItems(dataManager.load(c.getEntityClass()).query(c.getQuery()).list());
            }
        }
    }
}
