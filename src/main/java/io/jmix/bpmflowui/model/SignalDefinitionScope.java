package io.jmix.bpmflowui.model;

public enum SignalDefinitionScope {

    GLOBAL("global"),
    PROCESS_INSTANCE("processInstance");

    private final String id;

    SignalDefinitionScope(String id) {
        this.id = id;
    }

    /**
     * The value written to the BPMN document.
     */
    public String getId() {
        return id;
    }

    /**
     * Exact, case-sensitive match on the id. An unknown or null id gives null rather than an
     * exception.
     */
    public static SignalDefinitionScope fromId(String id) {
        for (SignalDefinitionScope scope : values()) {
            if (scope.id.equals(id)) {
                return scope;
            }
        }
        return null;
    }
}
