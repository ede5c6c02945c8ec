package io.jmix.bpm.variable;

import io.jmix.bpm.data.outcome.OutcomesContainer;

import org.flowable.variable.service.impl.types.SerializableType;
import org.springframework.stereotype.Component;

/**
 * The process variable type "outcomes-container": an {@link OutcomesContainer}, serialized as
 * before, under its own type name.
 */
@Component("bpm_OutcomesContainerType")
public class OutcomesContainerType extends SerializableType {

    /**
     * The type name is stored with each variable and used to read it back, so it must stay
     * unchanged.
     */
    public static final String TYPE_NAME = "outcomes-container";

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public boolean isAbleToStore(Object value) {
        // Only OutcomesContainer values take this type; other serializable values are left to
        // other types.
        return value instanceof OutcomesContainer;
    }
}
