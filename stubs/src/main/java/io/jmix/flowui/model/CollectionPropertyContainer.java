/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.model;

import io.jmix.core.impl.NotifyingEntities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.BeanWrapperImpl;

/**
 * A collection container over a list property of its master container's item: it works on the
 * item's own list.
 */
public class CollectionPropertyContainer<E> extends CollectionContainer<E> {

    protected final InstanceContainer<?> master;
    protected final String property;

    public CollectionPropertyContainer(Class<E> entityClass, InstanceContainer<?> master, String property) {
        super(entityClass);
        this.master = master;
        this.property = property;
        master.addItemChangeListener(masterItem -> readFromMaster());
        master.addItemPropertyChangeListener(event -> {
            if (property.equals(event.getProperty()) && event.getValue() != items) {
                readFromMaster();
            }
        });
    }

    public InstanceContainer<?> getMaster() {
        return master;
    }

    @SuppressWarnings("unchecked")
    protected void readFromMaster() {
        Object masterItem = master.getItem();
        List<E> list = null;
        if (masterItem != null) {
            list = (List<E>) new BeanWrapperImpl(NotifyingEntities.unwrap(masterItem)).getPropertyValue(property);
            if (list == null) {
                items = list = new ArrayList<>();
                new BeanWrapperImpl(masterItem).setPropertyValue(property, list);
            }
        }
        items = list == null ? new ArrayList<>() : list;
        if (item != null && !items.contains(item)) {
            setItem(null);
        }
        fireCollectionChange(CollectionChangeType.REFRESH, items);
    }

    @Override
    public void setItems(Collection<E> entities) {
        List<E> list = entities == null ? new ArrayList<>() : new ArrayList<>(entities);
        Object masterItem = master.getItem();
        items = list;
        if (masterItem != null) {
            new BeanWrapperImpl(masterItem).setPropertyValue(property, list);
        }
        fireCollectionChange(CollectionChangeType.REFRESH, items);
    }
}
