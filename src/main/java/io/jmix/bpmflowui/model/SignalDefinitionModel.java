package io.jmix.bpmflowui.model;

/**
 * A signal root element. When read by the parser, a missing scope becomes GLOBAL, and a scope text
 * that matches no constant gives null.
 */
public class SignalDefinitionModel implements HasBusinessId {

    protected String businessId;
    protected String name;
    protected SignalDefinitionScope scope;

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

    public SignalDefinitionScope getScope() {
        return scope;
    }

    public void setScope(SignalDefinitionScope scope) {
        this.scope = scope;
    }
}
