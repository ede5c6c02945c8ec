/*
 * Stand-in of the host framework (not its real code): helpers over the metadata.
 */
package io.jmix.core;

import io.jmix.core.metamodel.model.MetaClass;

import jakarta.persistence.Entity;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("core_MetadataTools")
public class MetadataTools {

    @Autowired
    protected Metadata metadata;

    /**
     * The instance's name or caption property ("" when it is empty), else its toString().
     */
    public String getInstanceName(@Nullable Object instance) {
        if (instance == null) {
            return "";
        }
        boolean hasNameProperty = false;
        // Jmix reads InstanceName. This stub tries only getName and getCaption.
        for (String getter : List.of("getName", "getCaption")) {
            try {
                Method method = instance.getClass().getMethod(getter);
                hasNameProperty = true;
                method.setAccessible(true);
                Object value = method.invoke(instance);
                if (value != null) {
                    return value.toString();
                }
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return hasNameProperty ? "" : instance.toString();
    }

    public boolean isJpaEntity(MetaClass metaClass) {
        return metaClass.getJavaClass().isAnnotationPresent(Entity.class);
    }

    public boolean isSystemLevel(MetaClass metaClass) {
        // Always false, unlike Jmix for SystemLevel classes.
        return false;
    }

    public Collection<MetaClass> getAllJpaEntityMetaClasses() {
        return metadata.getClasses().stream().filter(this::isJpaEntity).toList();
    }

    public Collection<Class<?>> getAllEnums() {
        return metadata.getEnums();
    }
}
