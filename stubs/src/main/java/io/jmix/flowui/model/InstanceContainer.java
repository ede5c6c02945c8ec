/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.model;

import com.vaadin.flow.shared.Registration;

import io.jmix.core.impl.NotifyingEntities;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Holds one item. The item is kept as a notifying instance, so a setter called on it fires an
 * {@link ItemPropertyChangeEvent}.
 */
public class InstanceContainer<E> {

    protected final Class<E> entityClass;
    protected E item;
    protected int muted;
    protected final List<Consumer<ItemPropertyChangeEvent<E>>> propertyListeners = new CopyOnWriteArrayList<>();
    protected final List<Consumer<E>> itemChangeListeners = new CopyOnWriteArrayList<>();
    protected final NotifyingEntities.Listener itemListener = (item, property, prev, value) -> {
        if (item == this.item) {
            fireItemPropertyChange(property, prev, value);
        }
    };

    public InstanceContainer(Class<E> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<E> getEntityClass() {
        return entityClass;
    }

    public E getItem() {
        return item;
    }

    public void setItem(E item) {
        NotifyingEntities.removeListener(this.item, itemListener);
        this.item = NotifyingEntities.wrap(item);
        NotifyingEntities.addListener(this.item, itemListener);
        itemChangeListeners.forEach(listener -> listener.accept(this.item));
    }

    /**
     * Fires a property change of the current item, unless the container is muted.
     */
    public void fireItemPropertyChange(String property, Object prevValue, Object value) {
        if (muted == 0) {
            ItemPropertyChangeEvent<E> event = new ItemPropertyChangeEvent<>(this, item, property, prevValue, value);
            propertyListeners.forEach(listener -> listener.accept(event));
        }
    }

    public Registration addItemPropertyChangeListener(Consumer<ItemPropertyChangeEvent<E>> listener) {
        propertyListeners.add(listener);
        return () -> propertyListeners.remove(listener);
    }

    /**
     * Notified with the new item whenever {@link #setItem} runs.
     */
    public Registration addItemChangeListener(Consumer<E> listener) {
        // Listeners here get the new item itself and a Vaadin Registration. In Jmix they get an
        // ItemChangeEvent that also holds the previous item, and adding one returns a
        // Subscription.
        itemChangeListeners.add(listener);
        return () -> itemChangeListeners.remove(listener);
    }

    public void mute() {
        muted++;
    }

    public void unmute() {
        muted = Math.max(0, muted - 1);
    }

    public static class ItemPropertyChangeEvent<E> extends EventObject {

        protected final E item;
        protected final String property;
        protected final Object prevValue;
        protected final Object value;

        public ItemPropertyChangeEvent(InstanceContainer<E> source, E item, String property, Object prevValue,
                                       Object value) {
            super(source);
            this.item = item;
            this.property = property;
            this.prevValue = prevValue;
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        @Override
        public InstanceContainer<E> getSource() {
            return (InstanceContainer<E>) super.getSource();
        }

        public E getItem() {
            return item;
        }

        public String getProperty() {
            return property;
        }

        public Object getPrevValue() {
            return prevValue;
        }

        @SuppressWarnings("unchecked")
        public <T> T getValue() {
            return (T) value;
        }
    }
}
