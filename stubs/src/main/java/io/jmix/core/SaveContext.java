/*
 * Stand-in of the host framework (not its real code): the entities one save writes and removes.
 */
package io.jmix.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class SaveContext {

    protected final Set<Object> entitiesToSave = new LinkedHashSet<>();
    protected final Set<Object> entitiesToRemove = new LinkedHashSet<>();

    public SaveContext saving(Object... entities) {
        entitiesToSave.addAll(Arrays.asList(entities));
        return this;
    }

    public SaveContext removing(Object... entities) {
        entitiesToRemove.addAll(Arrays.asList(entities));
        return this;
    }

    public Collection<Object> getEntitiesToSave() {
        return entitiesToSave;
    }

    public Collection<Object> getEntitiesToRemove() {
        return entitiesToRemove;
    }
}
