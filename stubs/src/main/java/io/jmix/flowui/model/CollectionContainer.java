/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.model;

import com.vaadin.flow.shared.Registration;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Holds a list of items and a current item (the selected one). Changes made through
 * {@link #getMutableItems()} fire {@link CollectionChangeEvent}s; {@link #setItems} fires REFRESH.
 */
public class CollectionContainer<E> extends InstanceContainer<E> {

    protected List<E> items = new ArrayList<>();
    protected final List<Consumer<CollectionChangeEvent<E>>> collectionListeners = new CopyOnWriteArrayList<>();
    protected String query;

    public CollectionContainer(Class<E> entityClass) {
        super(entityClass);
    }

    public List<E> getItems() {
        return Collections.unmodifiableList(items);
    }

    public List<E> getMutableItems() {
        return new AbstractList<>() {
            @Override
            public E get(int index) {
                return items.get(index);
            }

            @Override
            public int size() {
                return items.size();
            }

            @Override
            public void add(int index, E element) {
                items.add(index, element);
                fireCollectionChange(CollectionChangeType.ADD_ITEMS, List.of(element));
            }

            @Override
            public boolean addAll(Collection<? extends E> c) {
                items.addAll(c);
                fireCollectionChange(CollectionChangeType.ADD_ITEMS, new ArrayList<>(c));
                return !c.isEmpty();
            }

            @Override
            public E set(int index, E element) {
                E prev = items.set(index, element);
                fireCollectionChange(CollectionChangeType.SET_ITEM, List.of(element));
                return prev;
            }

            @Override
            public E remove(int index) {
                E removed = items.remove(index);
                if (removed == item) {
                    setItem(null);
                }
                fireCollectionChange(CollectionChangeType.REMOVE_ITEMS, List.of(removed));
                return removed;
            }

            @Override
            public void clear() {
                List<E> removed = new ArrayList<>(items);
                items.clear();
                setItem(null);
                fireCollectionChange(CollectionChangeType.REMOVE_ITEMS, removed);
            }
        };
    }

    public void setItems(Collection<E> entities) {
        items = entities == null ? new ArrayList<>() : new ArrayList<>(entities);
        if (item != null && !items.contains(item)) {
            setItem(null);
        }
        fireCollectionChange(CollectionChangeType.REFRESH, items);
    }

    /**
     * The current item is one of the items, kept as it is.
     */
    @Override
    public void setItem(E item) {
        // There is no check that the list holds the item; Jmix throws IllegalArgumentException for
        // an item the container does not contain.
        this.item = item;
        itemChangeListeners.forEach(listener -> listener.accept(item));
    }

    /**
     * Puts the item in place of an existing one (SET_ITEM), or adds it (ADD_ITEMS), first or last.
     */
    public void replaceOrAdd(E existing, E replacement, boolean addFirst) {
        int index = existing == null ? -1 : items.indexOf(existing);
        if (index >= 0) {
            getMutableItems().set(index, replacement);
            if (item == existing) {
                setItem(replacement);
            }
        } else {
            getMutableItems().add(addFirst ? 0 : items.size(), replacement);
        }
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    protected void fireCollectionChange(CollectionChangeType type, Collection<? extends E> changes) {
        CollectionChangeEvent<E> event = new CollectionChangeEvent<>(this, type, changes);
        collectionListeners.forEach(listener -> listener.accept(event));
    }

    public Registration addCollectionChangeListener(Consumer<CollectionChangeEvent<E>> listener) {
        collectionListeners.add(listener);
        return () -> collectionListeners.remove(listener);
    }

    public static class CollectionChangeEvent<E> extends EventObject {

        protected final CollectionChangeType changeType;
        protected final Collection<? extends E> changes;

        public CollectionChangeEvent(CollectionContainer<E> source, CollectionChangeType changeType,
                                     Collection<? extends E> changes) {
            super(source);
            this.changeType = changeType;
            this.changes = changes;
        }

        @SuppressWarnings("unchecked")
        @Override
        public CollectionContainer<E> getSource() {
            return (CollectionContainer<E>) super.getSource();
        }

        public CollectionChangeType getChangeType() {
            return changeType;
        }

        public Collection<? extends E> getChanges() {
            return changes;
        }
    }
}
