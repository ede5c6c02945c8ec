package io.jmix.bpmflowui.model;

import io.jmix.bpm.entity.BeanMethodModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Assignment settings: for the assignee, the candidate users and the candidate groups, each has a
 * text, a second text and a source enum.
 */
public class AssignmentDetailsModel {

    protected String assignee;
    protected String assigneeValue;
    /**
     * Its id, from AssigneeSource.getId, is what appears in the BPMN document.
     */
    protected AssigneeSource assigneeSource;
    protected String candidateUsers;
    protected String candidateUsersValue;
    /**
     * Its id, from CandidateUsersSource.getId, is what appears in the BPMN document.
     */
    protected CandidateUsersSource candidateUsersSource;
    protected String candidateGroups;
    protected String candidateGroupsValue;
    /**
     * Its id, from CandidateGroupsSource.getId, is what appears in the BPMN document.
     */
    protected CandidateGroupsSource candidateGroupsSource;
    protected String formField;
    protected String processVariable;
    protected String userProvider;
    /**
     * Starts as an empty mutable list, so it is non-null until the setter is given null.
     */
    protected List<BeanMethodModel> beanMethods = new ArrayList<>();

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getAssigneeValue() {
        return assigneeValue;
    }

    public void setAssigneeValue(String assigneeValue) {
        this.assigneeValue = assigneeValue;
    }

    public AssigneeSource getAssigneeSource() {
        return assigneeSource;
    }

    public void setAssigneeSource(AssigneeSource assigneeSource) {
        this.assigneeSource = assigneeSource;
    }

    public String getCandidateUsers() {
        return candidateUsers;
    }

    public void setCandidateUsers(String candidateUsers) {
        this.candidateUsers = candidateUsers;
    }

    public String getCandidateUsersValue() {
        return candidateUsersValue;
    }

    public void setCandidateUsersValue(String candidateUsersValue) {
        this.candidateUsersValue = candidateUsersValue;
    }

    public CandidateUsersSource getCandidateUsersSource() {
        return candidateUsersSource;
    }

    public void setCandidateUsersSource(CandidateUsersSource candidateUsersSource) {
        this.candidateUsersSource = candidateUsersSource;
    }

    public String getCandidateGroups() {
        return candidateGroups;
    }

    public void setCandidateGroups(String candidateGroups) {
        this.candidateGroups = candidateGroups;
    }

    public String getCandidateGroupsValue() {
        return candidateGroupsValue;
    }

    public void setCandidateGroupsValue(String candidateGroupsValue) {
        this.candidateGroupsValue = candidateGroupsValue;
    }

    public CandidateGroupsSource getCandidateGroupsSource() {
        return candidateGroupsSource;
    }

    public void setCandidateGroupsSource(CandidateGroupsSource candidateGroupsSource) {
        this.candidateGroupsSource = candidateGroupsSource;
    }

    public String getFormField() {
        return formField;
    }

    public void setFormField(String formField) {
        this.formField = formField;
    }

    public String getProcessVariable() {
        return processVariable;
    }

    public void setProcessVariable(String processVariable) {
        this.processVariable = processVariable;
    }

    public String getUserProvider() {
        return userProvider;
    }

    public void setUserProvider(String userProvider) {
        this.userProvider = userProvider;
    }

    public List<BeanMethodModel> getBeanMethods() {
        return beanMethods;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show here.
     */
    public void setBeanMethods(List<BeanMethodModel> beanMethods) {
        this.beanMethods = beanMethods;
    }
}
