package io.jmix.bpmflowui.model;

/**
 * Only the reference text; this class does not check that it resolves.
 */
public class ErrorRefModel {

    protected String errorRef;

    public String getErrorRef() {
        return errorRef;
    }

    public void setErrorRef(String errorRef) {
        this.errorRef = errorRef;
    }
}
