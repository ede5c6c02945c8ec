package io.jmix.bpm.variable;

import io.jmix.core.DataManager;
import io.jmix.core.Metadata;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import org.flowable.variable.api.types.ValueFields;
import org.flowable.variable.api.types.VariableType;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.stereotype.Component;

/**
 * The process variable type "entity": a persistent entity kept as its entity name (text) and its id
 * (second text), and loaded back through the {@link DataManager}.
 */
@Component("bpm_EntityType")
public class EntityType implements VariableType {

    /**
     * The type name is stored with each variable and used to read it back, so it must stay
     * unchanged.
     */
    public static final String TYPE_NAME = "entity";

    @Autowired
    protected Metadata metadata;
    @Autowired
    protected DataManager dataManager;

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public boolean isCachable() {
        // Not cachable: every read loads the entity again through the DataManager.
        return false;
    }

    @Override
    public boolean isAbleToStore(Object value) {
        // Null is refused; hasAnnotation also searches superclasses, so a subclass of an entity
        // class qualifies.
        return value != null && AnnotatedElementUtils.hasAnnotation(value.getClass(), Entity.class);
    }

    @Override
    public void setValue(Object value, ValueFields valueFields) {
        valueFields.setTextValue(getEntityName(value));
        // The id goes in as text and is converted back to the id type on load.
        valueFields.setTextValue2(getId(value));
    }

    @Override
    public Object getValue(ValueFields valueFields) {
        return load(valueFields.getTextValue(), valueFields.getTextValue2());
    }

    public String getEntityName(Object entity) {
        return metadata.getClass(entity).getName();
    }

    /**
     * The value of the entity's {@link Id} property as text.
     */
    public String getId(Object entity) {
        // Read as a bean property named after the @Id field, so that field needs a matching
        // getter.
        Object id = PropertyAccessorFactory.forBeanPropertyAccess(entity)
                .getPropertyValue(idField(entity.getClass()).getName());
        // A null id becomes the text "null".
        return String.valueOf(id);
    }

    /**
     * Loads the entity of that name by its id given as text; null when there is none.
     */
    @Nullable
    public Object load(String entityName, String id) {
        Class<?> entityClass = metadata.getClass(entityName).getJavaClass();
        // Turns the id text back into the id field's type, e.g. "42" into a Long 42 or UUID text
        // into a UUID.
        Object typedId = DefaultConversionService.getSharedInstance().convert(id, idField(entityClass).getType());
        return dataManager.load(entityClass).id(typedId).optional().orElse(null);
    }

    protected Field idField(Class<?> entityClass) {
        // Walks up the superclasses so an id declared in a superclass is found; the first @Id
        // field met wins.
        for (Class<?> c = entityClass; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class)) {
                    return field;
                }
            }
        }
        // A class with no @Id field anywhere in its hierarchy cannot be stored or loaded.
        throw new IllegalArgumentException("No id property in " + entityClass.getName());
    }
}
