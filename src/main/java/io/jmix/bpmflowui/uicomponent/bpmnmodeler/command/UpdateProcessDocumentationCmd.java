package io.jmix.bpmflowui.uicomponent.bpmnmodeler.command;

/**
 * Sets the documentation of a process, addressed either by its own id or by a participant that
 * refers to it.
 */
public class UpdateProcessDocumentationCmd {

    /**
     * Jackson writes these through the getters. The id that is not used is written as null, not
     * omitted.
     */
    protected final String processId;
    protected final String participantId;
    protected final String documentation;

    /**
     * Instances come from the two factories. Each sets exactly one of processId and participantId
     * and leaves the other null.
     */
    protected UpdateProcessDocumentationCmd(String processId, String participantId, String documentation) {
        this.processId = processId;
        this.participantId = participantId;
        this.documentation = documentation;
    }

    public static UpdateProcessDocumentationCmd createForProcessId(String processId, String documentation) {
        return new UpdateProcessDocumentationCmd(processId, null, documentation);
    }

    public static UpdateProcessDocumentationCmd createForParticipantId(String participantId, String documentation) {
        return new UpdateProcessDocumentationCmd(null, participantId, documentation);
    }

    public String getProcessId() {
        return processId;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getDocumentation() {
        return documentation;
    }
}
