package io.jmix.bpm.variable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.flowable.variable.api.types.ValueFields;
import org.flowable.variable.api.types.VariableType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The process variable type "entity-list": a non-empty collection of persistent entities kept as
 * one line "entityName id" per element (bytes), and loaded back as a list through {@link EntityType}.
 */
@Component("bpm_EntityListType")
public class EntityListType implements VariableType {

    /**
     * The type name is stored with each variable and used to read it back, so it must stay
     * unchanged.
     */
    public static final String TYPE_NAME = "entity-list";

    @Autowired
    protected EntityType entityType;

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public boolean isCachable() {
        // Not cachable: every read runs getValue and loads the entities again.
        return false;
    }

    @Override
    public boolean isAbleToStore(Object value) {
        // An empty collection is refused, and every element must be storable by EntityType, so a
        // null element refuses the whole collection.
        return value instanceof Collection<?> collection && !collection.isEmpty()
                && collection.stream().allMatch(entityType::isAbleToStore);
    }

    @Override
    public void setValue(Object value, ValueFields valueFields) {
        // Two entities of one name with ids 7 and 8 give "Order 7\nOrder 8".
        String lines = ((Collection<?>) value).stream()
                .map(entity -> entityType.getEntityName(entity) + " " + entityType.getId(entity))
                .collect(Collectors.joining("\n"));
        valueFields.setBytes(lines.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Object getValue(ValueFields valueFields) {
        // The split limit of 2 keeps any space in the id; an entity that no longer exists becomes
        // a null element.
        return Arrays.stream(new String(valueFields.getBytes(), StandardCharsets.UTF_8).split("\n"))
                .map(line -> line.split(" ", 2))
                .map(reference -> entityType.load(reference[0], reference[1]))
                .toList();
    }
}
