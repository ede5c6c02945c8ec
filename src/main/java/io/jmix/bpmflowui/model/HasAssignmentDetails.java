package io.jmix.bpmflowui.model;

public interface HasAssignmentDetails {

    /**
     * LaneModel returns a non-null default unless its setter was given null.
     */
    AssignmentDetailsModel getAssignmentDetails();
}
