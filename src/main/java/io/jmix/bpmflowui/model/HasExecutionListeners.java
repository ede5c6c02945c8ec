package io.jmix.bpmflowui.model;

import java.util.List;

public interface HasExecutionListeners extends HasBusinessId {

    /**
     * ErrorEventModel returns its mutable list itself, so callers can add to it.
     */
    List<ExecutionListenerModel> getExecutionListeners();
}
