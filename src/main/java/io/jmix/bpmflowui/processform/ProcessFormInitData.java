package io.jmix.bpmflowui.processform;

import java.io.Serializable;
import java.util.Map;

/**
 * The data a form view is given when it opens: its context and the process variables.
 */
public class ProcessFormInitData implements Serializable {

    protected final ProcessFormContext processFormContext;
    /**
     * Both fields are final, but the context and map are stored as given. Changes made through
     * either are seen by every holder.
     */
    protected final Map<String, Object> processVariables;

    public ProcessFormInitData(ProcessFormContext processFormContext, Map<String, Object> processVariables) {
        this.processFormContext = processFormContext;
        this.processVariables = processVariables;
    }

    public ProcessFormContext getProcessFormContext() {
        return processFormContext;
    }

    public Map<String, Object> getProcessVariables() {
        return processVariables;
    }
}
