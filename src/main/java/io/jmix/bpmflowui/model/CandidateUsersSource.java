package io.jmix.bpmflowui.model;

public enum CandidateUsersSource {

    /**
     * Constant names can change freely; the ids are what documents hold.
     */
    USERS("users"),
    EXPRESSION("expression"),
    USER_LIST_PROVIDER("userListProvider");

    private final String id;

    CandidateUsersSource(String id) {
        this.id = id;
    }

    /**
     * The value written to the BPMN document.
     */
    public String getId() {
        return id;
    }
}
