/*
 * Stand-in of the host framework (not its real code): loads entities of one class from the data
 * manager, all of them, by id or by a query.
 */
package io.jmix.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class FluentLoader<E> {

    protected final DataManager dataManager;
    protected final Class<E> entityClass;
    protected Object id;
    protected String query;
    protected final Map<String, Object> parameters = new HashMap<>();

    FluentLoader(DataManager dataManager, Class<E> entityClass) {
        this.dataManager = dataManager;
        this.entityClass = entityClass;
    }

    public FluentLoader<E> all() {
        return this;
    }

    public FluentLoader<E> id(Object id) {
        this.id = id;
        return this;
    }

    public FluentLoader<E> query(String query) {
        this.query = query;
        return this;
    }

    public FluentLoader<E> parameter(String name, Object value) {
        parameters.put(name, value);
        return this;
    }

    public List<E> list() {
        return dataManager.loadList(entityClass, id, query, parameters);
    }

    public E one() {
        return optional().orElseThrow(() -> new IllegalStateException("No " + entityClass.getSimpleName() + " found"));
    }

    public Optional<E> optional() {
        return list().stream().findFirst();
    }
}
