package io.jmix.bpmflowui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Editable properties of a process. A plain holder: setters accept any value, including null, and
 * nothing is checked or derived here.
 */
public class ProcessModel implements HasBusinessId {

    protected String businessId;
    protected String name;
    protected String documentation;
    /**
     * Starter groups and starter users each have a plain field, a Value field and a source enum.
     * Nothing in this class keeps the three in step, so callers must set them together.
     */
    protected String candidateStarterGroups;
    protected String candidateStarterGroupsValue;
    protected String candidateStarterUsers;
    protected String candidateStarterUsersValue;
    protected CandidateGroupsSource candidateGroupsSource;
    protected CandidateUsersSource candidateUsersSource;
    /**
     * Starts as an empty, mutable list. The getter returns this same list, so a caller's edits
     * change the model.
     */
    protected List<EventListenerModel> eventListeners = new ArrayList<>();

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

    public String getDocumentation() {
        return documentation;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

    public String getCandidateStarterGroups() {
        return candidateStarterGroups;
    }

    public void setCandidateStarterGroups(String candidateStarterGroups) {
        this.candidateStarterGroups = candidateStarterGroups;
    }

    public String getCandidateStarterGroupsValue() {
        return candidateStarterGroupsValue;
    }

    public void setCandidateStarterGroupsValue(String candidateStarterGroupsValue) {
        this.candidateStarterGroupsValue = candidateStarterGroupsValue;
    }

    public String getCandidateStarterUsers() {
        return candidateStarterUsers;
    }

    public void setCandidateStarterUsers(String candidateStarterUsers) {
        this.candidateStarterUsers = candidateStarterUsers;
    }

    public String getCandidateStarterUsersValue() {
        return candidateStarterUsersValue;
    }

    public void setCandidateStarterUsersValue(String candidateStarterUsersValue) {
        this.candidateStarterUsersValue = candidateStarterUsersValue;
    }

    public CandidateGroupsSource getCandidateGroupsSource() {
        return candidateGroupsSource;
    }

    public void setCandidateGroupsSource(CandidateGroupsSource candidateGroupsSource) {
        this.candidateGroupsSource = candidateGroupsSource;
    }

    public CandidateUsersSource getCandidateUsersSource() {
        return candidateUsersSource;
    }

    public void setCandidateUsersSource(CandidateUsersSource candidateUsersSource) {
        this.candidateUsersSource = candidateUsersSource;
    }

    public List<EventListenerModel> getEventListeners() {
        return eventListeners;
    }

    /**
     * Stores the list as given, not a copy. A null stays null and replaces the default empty list.
     */
    public void setEventListeners(List<EventListenerModel> eventListeners) {
        this.eventListeners = eventListeners;
    }
}
