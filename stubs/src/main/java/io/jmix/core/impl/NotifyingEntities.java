/*
 * Stand-in of the host framework (not its real code): makes plain model and entity instances notify
 * their data containers when a setter changes a value, and copies entity graphs for data contexts
 * and the in-memory store.
 */
package io.jmix.core.impl;

import java.beans.Introspector;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.util.ReflectionUtils;

public final class NotifyingEntities {

    /**
     * Receives a property change of a notifying instance.
     */
    public interface Listener {
        void propertyChanged(Object item, String property, Object prevValue, Object value);
    }

    private static final Map<Object, Object> proxies = new WeakHashMap<>();

    private NotifyingEntities() {
    }

    /**
     * Whether instances of the class are treated as entities: copied deeply and made notifying.
     */
    public static boolean isEntityClass(Class<?> cls) {
        return cls.getName().startsWith("io.jmix.") && !cls.isEnum() && !cls.isInterface()
                && !Modifier.isFinal(cls.getModifiers()) && !Modifier.isAbstract(cls.getModifiers())
                && !com.vaadin.flow.component.Component.class.isAssignableFrom(cls) && hasNoArgConstructor(cls);
    }

    private static boolean hasNoArgConstructor(Class<?> cls) {
        try {
            cls.getDeclaredConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static boolean isProxy(Object o) {
        return o instanceof Handle;
    }

    @SuppressWarnings("unchecked")
    public static <T> T unwrap(T o) {
        return o instanceof Handle h ? (T) h.target() : o;
    }

    public static Class<?> classOf(Object o) {
        return unwrap(o).getClass();
    }

    /**
     * Returns the one notifying proxy of the instance, creating it on first use. Other values are
     * returned as they are.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T wrap(T o) {
        if (o == null || o instanceof Handle || !isEntityClass(o.getClass())) {
            return o;
        }
        Object proxy = proxies.get(o);
        if (proxy == null) {
            proxy = createProxy(o);
            proxies.put(o, proxy);
        }
        return (T) proxy;
    }

    public static void addListener(Object proxy, Listener listener) {
        if (proxy instanceof Handle h) {
            h.listeners().add(listener);
        }
    }

    public static void removeListener(Object proxy, Listener listener) {
        if (proxy instanceof Handle h) {
            h.listeners().remove(listener);
        }
    }

    /**
     * Marks a notifying proxy: gives its target and its listeners.
     */
    public interface Handle {
        Object target();

        List<Listener> listeners();
    }

    private static Object createProxy(Object target) {
        List<Listener> listeners = new CopyOnWriteArrayList<>();
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(target.getClass());
        enhancer.setInterfaces(new Class[]{Handle.class});
        enhancer.setUseFactory(false);
        enhancer.setClassLoader(target.getClass().getClassLoader());
        enhancer.setCallbackType(MethodInterceptor.class);
        Class<?> proxyClass = enhancer.createClass();
        Enhancer.registerCallbacks(proxyClass, new org.springframework.cglib.proxy.Callback[]{
                (MethodInterceptor) (obj, method, args, methodProxy) -> {
                    String name = method.getName();
                    if (method.getDeclaringClass() == Handle.class) {
                        return "target".equals(name) ? target : listeners;
                    }
                    if ("equals".equals(name) && args.length == 1) {
                        return target.equals(unwrap(args[0]));
                    }
                    if (name.startsWith("set") && name.length() > 3 && args.length == 1 && !listeners.isEmpty()) {
                        String property = Introspector.decapitalize(name.substring(3));
                        Method getter = findGetter(target.getClass(), name.substring(3));
                        Object prev = getter != null ? invoke(getter, target) : null;
                        Object result = invoke(method, target, args);
                        Object value = getter != null ? invoke(getter, target) : args[0];
                        if (!Objects.equals(prev, value)) {
                            for (Listener listener : listeners) {
                                listener.propertyChanged(obj, property, prev, value);
                            }
                        }
                        return result;
                    }
                    return invoke(method, target, args);
                }});
        try {
            return newInstance(proxyClass);
        } finally {
            Enhancer.registerCallbacks(proxyClass, null);
        }
    }

    private static Method findGetter(Class<?> cls, String suffix) {
        for (String prefix : new String[]{"get", "is"}) {
            try {
                return cls.getMethod(prefix + suffix);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    private static Object invoke(Method method, Object target, Object... args) {
        ReflectionUtils.makeAccessible(method);
        return ReflectionUtils.invokeMethod(method, target, args);
    }

    /**
     * Copies an entity graph: entity instances are copied field by field, collections and maps get
     * new instances, other values are shared. Instances met twice are copied once.
     */
    public static <T> T copy(T source) {
        return copy(source, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public static <T> T copy(T source, Map<Object, Object> copies) {
        Object src = unwrap(source);
        if (src == null) {
            return null;
        }
        if (copies.containsKey(src)) {
            return (T) copies.get(src);
        }
        if (src instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            copies.put(src, result);
            list.forEach(e -> result.add(copy(e, copies)));
            return (T) result;
        }
        if (src instanceof Set<?> set) {
            Set<Object> result = new LinkedHashSet<>();
            copies.put(src, result);
            set.forEach(e -> result.add(copy(e, copies)));
            return (T) result;
        }
        if (src instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            copies.put(src, result);
            map.forEach((k, v) -> result.put(k, copy(v, copies)));
            return (T) result;
        }
        if (!isEntityClass(src.getClass())) {
            return (T) src;
        }
        Object result = newInstance(src.getClass());
        copies.put(src, result);
        copyState(src, result, copies);
        return (T) result;
    }

    /**
     * Copies the state of one entity into another of the same class.
     */
    public static void copyState(Object source, Object dest, Map<Object, Object> copies) {
        Object src = unwrap(source);
        Object dst = unwrap(dest);
        for (Class<?> c = src.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(src);
                    field.set(dst, value instanceof Collection<?> || value instanceof Map<?, ?>
                            || (value != null && isEntityClass(unwrap(value).getClass()))
                            ? copy(value, copies) : value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public static <T> T newInstance(Class<T> cls) {
        try {
            java.lang.reflect.Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + cls.getName(), e);
        }
    }
}
