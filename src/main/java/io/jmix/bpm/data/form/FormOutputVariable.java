package io.jmix.bpm.data.form;

import java.io.Serializable;

public class FormOutputVariable implements Serializable {

    protected String name;
    /**
     * Resolved from the type attribute. It stays null when the attribute is absent.
     */
    protected Class<?> type;
    /**
     * The outcome the variable belongs to; null for a form-level variable.
     */
    protected FormOutcome outcome;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public FormOutcome getOutcome() {
        return outcome;
    }

    public void setOutcome(FormOutcome outcome) {
        this.outcome = outcome;
    }
}
