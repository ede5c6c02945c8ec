package io.jmix.bpmflowui.model;

/**
 * Only an id and a name; nothing else about the message is kept.
 */
public class MessageDefinitionModel implements HasBusinessId {

    protected String businessId;
    protected String name;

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
}
