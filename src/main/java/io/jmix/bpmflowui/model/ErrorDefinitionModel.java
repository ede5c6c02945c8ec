package io.jmix.bpmflowui.model;

/**
 * Identified through businessId; name and errorCode are kept as given, with no checks.
 */
public class ErrorDefinitionModel implements HasBusinessId {

    protected String businessId;
    protected String name;
    protected String errorCode;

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

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
