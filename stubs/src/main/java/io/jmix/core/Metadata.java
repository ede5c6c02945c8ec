/*
 * Stand-in of the host framework (not its real code): the entity classes found on the class path
 * (annotated jakarta.persistence.Entity) in "io.jmix" and the application's packages.
 */
package io.jmix.core;

import io.jmix.core.impl.NotifyingEntities;
import io.jmix.core.metamodel.model.MetaClass;

import jakarta.persistence.Entity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component("core_Metadata")
public class Metadata {

    @Autowired
    protected BeanFactory beanFactory;

    protected Map<Class<?>, MetaClass> classes;
    protected Map<String, MetaClass> classesByName;
    protected List<Class<?>> enums;

    public <T> T create(Class<T> entityClass) {
        T entity = NotifyingEntities.newInstance(entityClass);
        Field idField = idField(entityClass);
        try {
            // Only a null UUID field named id is filled. Jmix generates values for fields marked
            // JmixGeneratedValue.
            if (idField != null && idField.getType() == UUID.class && idField.get(entity) == null) {
                idField.set(entity, UUID.randomUUID());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return NotifyingEntities.wrap(entity);
    }

    public MetaClass getClass(String name) {
        MetaClass metaClass = scan().classesByName.get(name);
        if (metaClass == null) {
            throw new IllegalArgumentException("Unknown entity: " + name);
        }
        return metaClass;
    }

    /**
     * Takes an entity instance or class; null gives null.
     */
    @Nullable
    public MetaClass getClass(@Nullable Object entityOrClass) {
        if (entityOrClass == null) {
            return null;
        }
        Class<?> cls = entityOrClass instanceof Class<?> c ? c : NotifyingEntities.classOf(entityOrClass);
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            MetaClass metaClass = scan().classes.get(c);
            if (metaClass != null) {
                return metaClass;
            }
        }
        throw new IllegalArgumentException("Unknown entity: " + cls.getName());
    }

    public Collection<MetaClass> getClasses() {
        return scan().classes.values();
    }

    Collection<Class<?>> getEnums() {
        return scan().enums;
    }

    /**
     * The field "id" of the class or a superclass, made accessible, or null.
     */
    @Nullable
    static Field idField(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("id");
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    protected synchronized Metadata scan() {
        if (classes != null) {
            return this;
        }
        Set<String> packages = new LinkedHashSet<>(List.of("io.jmix"));
        if (AutoConfigurationPackages.has(beanFactory)) {
            packages.addAll(AutoConfigurationPackages.get(beanFactory));
        }
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isIndependent();
            }
        };
        // Only JPA-annotated classes become entities. Jmix also registers DTO classes marked
        // JmixEntity.
        scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
        scanner.addIncludeFilter((reader, factory) -> "java.lang.Enum".equals(reader.getClassMetadata().getSuperClassName()));
        Map<String, Class<?>> found = new LinkedHashMap<>();
        for (String pkg : packages) {
            for (BeanDefinition definition : scanner.findCandidateComponents(pkg)) {
                found.computeIfAbsent(definition.getBeanClassName(),
                        name -> ClassUtils.resolveClassName(name, ClassUtils.getDefaultClassLoader()));
            }
        }
        Map<Class<?>, MetaClass> byClass = new LinkedHashMap<>();
        Map<String, MetaClass> byName = new LinkedHashMap<>();
        List<Class<?>> enumClasses = new ArrayList<>();
        for (Class<?> cls : found.values()) {
            Entity annotation = cls.getAnnotation(Entity.class);
            if (cls.isEnum()) {
                enumClasses.add(cls);
            } else if (annotation != null) {
                MetaClass metaClass = new MetaClassImpl(
                        annotation.name().isEmpty() ? cls.getSimpleName() : annotation.name(), cls);
                byClass.put(cls, metaClass);
                byName.put(metaClass.getName(), metaClass);
            }
        }
        enums = enumClasses;
        classesByName = byName;
        classes = byClass;
        return this;
    }

    protected record MetaClassImpl(String name, Class<?> javaClass) implements MetaClass {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getJavaClass() {
            return javaClass;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
