package io.jmix.bpmflowui.model;

/**
 * A lane with its id and name; the assignment details start non-null, so readers need no null
 * check unless the setter is given null.
 */
public class LaneModel implements HasBusinessId, HasAssignmentDetails {

    protected String businessId;
    protected String name;
    protected AssignmentDetailsModel assignmentDetails = new AssignmentDetailsModel();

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

    public AssignmentDetailsModel getAssignmentDetails() {
        return assignmentDetails;
    }

    public void setAssignmentDetails(AssignmentDetailsModel assignmentDetails) {
        this.assignmentDetails = assignmentDetails;
    }
}
