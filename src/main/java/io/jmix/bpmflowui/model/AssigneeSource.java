package io.jmix.bpmflowui.model;

public enum AssigneeSource {

    /**
     * Constant names can change freely; the ids are what documents hold.
     */
    EXPRESSION("expression"),
    PROCESS_VARIABLE("processVariable"),
    USER_PROVIDER("userProvider");

    private final String id;

    AssigneeSource(String id) {
        this.id = id;
    }

    /**
     * The value written to the BPMN document.
     */
    public String getId() {
        return id;
    }
}
