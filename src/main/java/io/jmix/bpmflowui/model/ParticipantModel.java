package io.jmix.bpmflowui.model;

public class ParticipantModel implements HasBusinessId {

    protected String businessId;
    protected String name;
    /**
     * Starts as an empty ProcessModel, so getProcess is non-null unless setProcess is given null.
     */
    protected ProcessModel process = new ProcessModel();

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

    public ProcessModel getProcess() {
        return process;
    }

    public void setProcess(ProcessModel process) {
        this.process = process;
    }
}
