package io.jmix.bpmflowui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The error reference and the listener list start non-null, so readers need no null checks unless
 * a setter is given null.
 */
public class ErrorEventModel implements HasErrorRefModel, HasExecutionListeners {

    protected String businessId;
    protected String name;
    protected ErrorRefModel errorRefModel = new ErrorRefModel();
    /**
     * The getter returns this list itself, so callers can add listeners directly.
     */
    protected List<ExecutionListenerModel> executionListeners = new ArrayList<>();

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ErrorRefModel getErrorRefModel() {
        return errorRefModel;
    }

    public void setErrorRefModel(ErrorRefModel errorRefModel) {
        this.errorRefModel = errorRefModel;
    }

    public List<ExecutionListenerModel> getExecutionListeners() {
        return executionListeners;
    }

    public void setExecutionListeners(List<ExecutionListenerModel> executionListeners) {
        this.executionListeners = executionListeners;
    }
}
