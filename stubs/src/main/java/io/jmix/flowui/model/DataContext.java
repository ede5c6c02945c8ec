/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.model;

import io.jmix.core.DataManager;
import io.jmix.core.Metadata;
import io.jmix.core.SaveContext;
import io.jmix.core.impl.NotifyingEntities;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Tracks the instances a view edits. Merged instances are copies, so edits stay here until saved:
 * into the parent context, through an installed save delegate, or to the data manager.
 */
public class DataContext {

    protected final Metadata metadata;
    protected final DataManager dataManager;
    protected DataContext parent;
    protected Function<SaveContext, Set<Object>> saveDelegate;
    /**
     * Tracked instance (notifying) by the instance it was merged from.
     */
    protected final Map<Object, Object> tracked = new IdentityHashMap<>();
    protected final List<Object> removed = new ArrayList<>();

    public DataContext(Metadata metadata, DataManager dataManager) {
        this.metadata = metadata;
        this.dataManager = dataManager;
    }

    public DataContext getParent() {
        return parent;
    }

    public void setParent(DataContext parent) {
        this.parent = parent;
    }

    public void setSaveDelegate(Function<SaveContext, Set<Object>> saveDelegate) {
        this.saveDelegate = saveDelegate;
    }

    /**
     * Returns the tracked instance for the entity: the entity itself if it is tracked, the existing
     * instance updated from the entity, or a new tracked copy.
     */
    @SuppressWarnings("unchecked")
    public <T> T merge(T entity) {
        if (entity == null || !NotifyingEntities.isEntityClass(NotifyingEntities.classOf(entity))) {
            return entity;
        }
        Object key = NotifyingEntities.unwrap(entity);
        Object proxy = NotifyingEntities.wrap(key);
        if (tracked.containsValue(proxy)) {
            return (T) proxy;
        }
        Object existing = find(key);
        if (existing != null) {
            if (NotifyingEntities.unwrap(existing) != key) {
                mergeState(key, existing);
            }
            return (T) existing;
        }
        Object copy = NotifyingEntities.wrap(NotifyingEntities.copy(key));
        tracked.put(key, copy);
        return (T) copy;
    }

    protected Object find(Object key) {
        Object byOrigin = tracked.get(key);
        if (byOrigin != null) {
            return byOrigin;
        }
        Object id = idOf(key);
        if (id != null) {
            for (Object instance : tracked.values()) {
                if (NotifyingEntities.classOf(instance) == key.getClass() && id.equals(idOf(instance))) {
                    return instance;
                }
            }
        }
        return null;
    }

    protected static Object idOf(Object entity) {
        BeanWrapperImpl wrapper = new BeanWrapperImpl(NotifyingEntities.unwrap(entity));
        return wrapper.isReadableProperty("id") ? wrapper.getPropertyValue("id") : null;
    }

    /**
     * Copies the source's properties into the tracked instance through its setters, so the
     * containers that show it hear of each change.
     */
    protected void mergeState(Object source, Object target) {
        Object src = NotifyingEntities.unwrap(source);
        Map<Object, Object> copies = new IdentityHashMap<>();
        for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(src.getClass())) {
            if (pd.getReadMethod() == null || pd.getWriteMethod() == null) {
                continue;
            }
            try {
                Object value = pd.getReadMethod().invoke(src);
                Object current = pd.getReadMethod().invoke(NotifyingEntities.unwrap(target));
                if (!Objects.equals(value, current)) {
                    pd.getWriteMethod().invoke(target, NotifyingEntities.copy(value, copies));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public <T> T create(Class<T> entityClass) {
        T instance = metadata.create(entityClass);
        tracked.put(NotifyingEntities.unwrap(instance), NotifyingEntities.wrap(instance));
        return instance;
    }

    public void remove(Object entity) {
        Object key = NotifyingEntities.unwrap(entity);
        tracked.entrySet().removeIf(e -> e.getKey() == key || NotifyingEntities.unwrap(e.getValue()) == key);
        removed.add(key);
    }

    public Collection<Object> getRemoved() {
        return removed;
    }

    /**
     * Saves the tracked instances and returns, for each of them, the saved instance: the parent's
     * instance, or what the delegate or the data manager returned.
     */
    public Map<Object, Object> save() {
        // This returns a map from each tracked instance to its saved instance and fires no pre- or
        // post-save events. Jmix fires those events, and its save returns an EntitySet.
        Map<Object, Object> result = new IdentityHashMap<>();
        if (parent != null) {
            tracked.forEach((origin, instance) -> {
                Object target = parent.tracked.containsValue(NotifyingEntities.wrap(origin))
                        ? NotifyingEntities.wrap(origin) : parent.tracked.get(origin);
                if (target != null) {
                    parent.mergeState(instance, target);
                } else {
                    target = parent.merge(instance);
                }
                result.put(instance, target);
            });
            removed.forEach(parent::remove);
        } else {
            // Every tracked instance is saved, changed or not, while Jmix sends only new and
            // modified instances.
            SaveContext saveContext = new SaveContext()
                    .saving(tracked.values().toArray())
                    .removing(removed.toArray());
            Set<Object> saved = saveDelegate != null ? saveDelegate.apply(saveContext) : dataManager.save(saveContext);
            for (Object instance : tracked.values()) {
                Object savedInstance = instance;
                for (Object s : saved == null ? Set.of() : new LinkedHashSet<>(saved)) {
                    if (NotifyingEntities.unwrap(s) == NotifyingEntities.unwrap(instance)
                            || (idOf(s) != null && idOf(s).equals(idOf(instance)))) {
                        savedInstance = s;
                    }
                }
                result.put(instance, savedInstance);
            }
        }
        removed.clear();
        return result;
    }
}
