package io.jmix.bpm.data.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An outcome of a form, with the output variables that belong to it rather than to the whole form.
 */
public class FormOutcome implements Serializable {

    protected String id;
    protected List<FormOutputVariable> outputVariables = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<FormOutputVariable> getOutputVariables() {
        return outputVariables;
    }

    public void setOutputVariables(List<FormOutputVariable> outputVariables) {
        this.outputVariables = outputVariables;
    }
}
