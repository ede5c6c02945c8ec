package io.jmix.bpm.data.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Form settings of a start event or user task, or the definition of a process form view.
 */
public class FormData implements Serializable {

    /**
     * These three hold the raw attributes of the formData element and stay null when an attribute
     * is absent.
     */
    protected String type;
    protected String screenId;
    protected String openMode;
    /**
     * The lists start empty and are null only if a setter is given null. ProcessFormDataExtractor
     * appends to them.
     */
    protected List<String> allowedProcessKeys = new ArrayList<>();
    protected List<FormParam> formParams = new ArrayList<>();
    protected List<FormOutcome> outcomes = new ArrayList<>();
    /**
     * These are form-level variables. Those tied to one outcome live in that FormOutcome.
     */
    protected List<FormOutputVariable> outputVariables = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getScreenId() {
        return screenId;
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }

    public String getOpenMode() {
        return openMode;
    }

    public void setOpenMode(String openMode) {
        this.openMode = openMode;
    }

    public List<String> getAllowedProcessKeys() {
        return allowedProcessKeys;
    }

    public void setAllowedProcessKeys(List<String> allowedProcessKeys) {
        this.allowedProcessKeys = allowedProcessKeys;
    }

    public List<FormParam> getFormParams() {
        return formParams;
    }

    public void setFormParams(List<FormParam> formParams) {
        this.formParams = formParams;
    }

    public List<FormOutcome> getOutcomes() {
        return outcomes;
    }

    public void setOutcomes(List<FormOutcome> outcomes) {
        this.outcomes = outcomes;
    }

    public List<FormOutputVariable> getOutputVariables() {
        return outputVariables;
    }

    public void setOutputVariables(List<FormOutputVariable> outputVariables) {
        this.outputVariables = outputVariables;
    }
}
