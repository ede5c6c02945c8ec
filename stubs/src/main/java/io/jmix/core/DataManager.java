/*
 * Stand-in of the host framework (not its real code): an in-memory store of entities by class and
 * id. The store keeps its own copies; loads hand out copies. Entities reached through collections
 * of a saved entity are saved with it; referenced entities already stored are linked, not
 * overwritten. Queries: "select e from <entityName> e [where e.p in :x | e.p = :x [and ...]]
 * [order by e.p [asc|desc], ...]".
 */
package io.jmix.core;

import io.jmix.core.impl.NotifyingEntities;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("core_DataManager")
public class DataManager {

    /**
     * Only this narrow JPQL shape is accepted: one range variable, where conditions of = or in
     * joined by and, and an order by list. Jmix passes full JPQL to the database.
     */
    protected static final Pattern QUERY = Pattern.compile(
            "\\s*select\\s+(\\w+)\\s+from\\s+([\\w$]+)\\s+\\1(?:\\s+where\\s+(.+?))?(?:\\s+order\\s+by\\s+(.+?))?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    protected static final Pattern CONDITION = Pattern.compile(
            "(\\w+)\\.([\\w.]+)\\s*(=|in)\\s*\\(?\\s*:(\\w+)\\s*\\)?", Pattern.CASE_INSENSITIVE);
    protected static final Pattern ORDER = Pattern.compile("(\\w+)\\.([\\w.]+)(?:\\s+(asc|desc))?", Pattern.CASE_INSENSITIVE);

    @Autowired
    protected Metadata metadata;

    protected final Map<Class<?>, Map<Object, Object>> store = new LinkedHashMap<>();

    public <E> E create(Class<E> entityClass) {
        return metadata.create(entityClass);
    }

    public <E> FluentLoader<E> load(Class<E> entityClass) {
        return new FluentLoader<>(this, entityClass);
    }

    @SuppressWarnings("unchecked")
    public <E> E save(E entity) {
        return (E) saveAll(new SaveContext().saving(entity)).get(0);
    }

    /**
     * Returns a plain set of copies. The Jmix method returns an EntitySet, which can also look up
     * saved instances by class and id.
     */
    public Set<Object> save(SaveContext saveContext) {
        return new LinkedHashSet<>(saveAll(saveContext));
    }

    public void remove(Object... entities) {
        saveAll(new SaveContext().removing(entities));
    }

    /**
     * Writes the entities to save, then removes the entities to remove; returns copies of the
     * saved ones.
     */
    protected synchronized List<Object> saveAll(SaveContext saveContext) {
        Map<Object, Object> merged = new IdentityHashMap<>();
        Set<Object> written = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Object> saved = new ArrayList<>();
        for (Object entity : saveContext.getEntitiesToSave()) {
            saved.add(merge(entity, merged, written, true));
        }
        saveContext.getEntitiesToRemove().forEach(this::removeStored);
        Map<Object, Object> copies = new IdentityHashMap<>();
        return saved.stream().map(e -> NotifyingEntities.copy(e, copies)).toList();
    }

    @SuppressWarnings("unchecked")
    protected synchronized <E> List<E> loadList(Class<E> entityClass, @Nullable Object id, @Nullable String query,
                                                Map<String, Object> parameters) {
        List<Object> result;
        if (query != null) {
            result = query(query, parameters);
        } else {
            Map<Object, Object> byId = store.getOrDefault(entityClass, Map.of());
            result = new ArrayList<>(id != null ? (byId.containsKey(id) ? List.of(byId.get(id)) : List.of()) : byId.values());
        }
        Map<Object, Object> copies = new IdentityHashMap<>();
        return result.stream().map(e -> (E) NotifyingEntities.copy(e, copies)).toList();
    }

    protected List<Object> query(String query, Map<String, Object> parameters) {
        Matcher matcher = QUERY.matcher(query);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported query: " + query);
        }
        Class<?> entityClass = metadata.getClass(matcher.group(2)).getJavaClass();
        Predicate<Object> filter = e -> true;
        if (matcher.group(3) != null) {
            for (String condition : matcher.group(3).split("(?i)\\s+and\\s+")) {
                Matcher m = CONDITION.matcher(condition.trim());
                if (!m.matches() || !parameters.containsKey(m.group(4))) {
                    throw new IllegalArgumentException("Unsupported condition or missing parameter: " + condition);
                }
                String path = m.group(2);
                Object value = parameters.get(m.group(4));
                Predicate<Object> test = "in".equalsIgnoreCase(m.group(3))
                        ? e -> ((Collection<?>) value).stream().anyMatch(v -> sameValue(property(e, path), v))
                        : e -> sameValue(property(e, path), value);
                filter = filter.and(test);
            }
        }
        List<Object> result = new ArrayList<>(store.getOrDefault(entityClass, Map.of()).values());
        result.removeIf(filter.negate());
        if (matcher.group(4) != null) {
            Comparator<Object> comparator = null;
            for (String item : matcher.group(4).split(",")) {
                Matcher m = ORDER.matcher(item.trim());
                if (!m.matches()) {
                    throw new IllegalArgumentException("Unsupported order: " + item);
                }
                String path = m.group(2);
                @SuppressWarnings({"unchecked", "rawtypes"})
                Comparator<Object> c = Comparator.comparing(e -> (Comparable) property(e, path),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                c = "desc".equalsIgnoreCase(m.group(3)) ? c.reversed() : c;
                comparator = comparator == null ? c : comparator.thenComparing(c);
            }
            result.sort(comparator);
        }
        return result;
    }

    /**
     * Copies the state of an entity (or collection, map) into the store and returns the stored
     * counterpart. A stored entity's state is overwritten when {@code overwrite} is set (entities to
     * save, elements of collections) or when it is new.
     */
    protected Object merge(@Nullable Object value, Map<Object, Object> merged, Set<Object> written, boolean overwrite) {
        Object src = NotifyingEntities.unwrap(value);
        if (src == null || (src instanceof Collection<?> || src instanceof Map<?, ?>) && merged.containsKey(src)) {
            return merged.get(src);
        }
        if (src instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            merged.put(src, result);
            map.forEach((k, v) -> result.put(k, merge(v, merged, written, true)));
            return result;
        }
        if (src instanceof Collection<?> collection) {
            Collection<Object> result = src instanceof Set<?> ? new LinkedHashSet<>() : new ArrayList<>();
            merged.put(src, result);
            collection.forEach(e -> result.add(merge(e, merged, written, true)));
            return result;
        }
        if (!NotifyingEntities.isEntityClass(src.getClass())) {
            return src;
        }
        Object stored = merged.get(src);
        if (stored == null) {
            Object id = getId(src);
            Map<Object, Object> byId = store.computeIfAbsent(src.getClass(), c -> new LinkedHashMap<>());
            stored = id != null ? byId.get(id) : null;
            if (stored == null) {
                stored = NotifyingEntities.newInstance(src.getClass());
                overwrite = true;
                if (id != null) {
                    byId.put(id, stored);
                }
            }
            merged.put(src, stored);
        }
        if (overwrite && written.add(src)) {
            for (Field field : fields(src.getClass())) {
                try {
                    field.set(stored, merge(field.get(src), merged, written, false));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return stored;
    }

    /**
     * Removes the stored entity and drops it from every stored collection that holds it.
     */
    protected void removeStored(Object entity) {
        Object src = NotifyingEntities.unwrap(entity);
        Map<Object, Object> byId = store.get(src.getClass());
        Object stored = byId != null ? byId.remove(getId(src)) : null;
        if (stored == null) {
            return;
        }
        for (Map<Object, Object> entities : store.values()) {
            for (Object owner : entities.values()) {
                for (Field field : fields(owner.getClass())) {
                    try {
                        Object value = field.get(owner);
                        if (value instanceof Collection<?> collection) {
                            collection.removeIf(e -> e == stored);
                        } else if (value instanceof Map<?, ?> map) {
                            map.values().removeIf(e -> e == stored);
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    protected boolean sameValue(@Nullable Object storedValue, @Nullable Object value) {
        Object v = NotifyingEntities.unwrap(value);
        if (v != null && storedValue != null && NotifyingEntities.isEntityClass(v.getClass())) {
            return storedValue.getClass() == v.getClass() && Objects.equals(getId(storedValue), getId(v));
        }
        return Objects.equals(storedValue, v);
    }

    @Nullable
    protected Object property(@Nullable Object entity, String path) {
        Object value = entity;
        for (String name : path.split("\\.")) {
            if (value == null) {
                return null;
            }
            Object current = value;
            Field field = fields(current.getClass()).stream()
                    .filter(f -> f.getName().equals(name))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No property " + name + " in " + current.getClass()));
            try {
                value = field.get(current);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return value;
    }

    @Nullable
    protected Object getId(Object entity) {
        Field idField = Metadata.idField(entity.getClass());
        try {
            return idField != null ? idField.get(entity) : null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    protected List<Field> fields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
