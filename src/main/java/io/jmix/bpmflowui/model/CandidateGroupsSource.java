package io.jmix.bpmflowui.model;

public enum CandidateGroupsSource {

    /**
     * Constant names can change freely; the ids are what documents hold.
     */
    USER_GROUPS("userGroups"),
    EXPRESSION("expression"),
    USER_GROUP_LIST_PROVIDER("userGroupListProvider");

    private final String id;

    CandidateGroupsSource(String id) {
        this.id = id;
    }

    /**
     * The value written to the BPMN document.
     */
    public String getId() {
        return id;
    }
}
