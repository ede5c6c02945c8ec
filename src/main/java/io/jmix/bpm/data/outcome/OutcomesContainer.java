package io.jmix.bpm.data.outcome;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The outcomes chosen for one user task, kept in a process variable. A multi-instance task gets one
 * entry per completed instance.
 */
public class OutcomesContainer implements Serializable {

    /**
     * BpmTaskService only appends to this list, so entries stay in completion order.
     */
    protected List<Outcome> outcomes = new ArrayList<>();

    public List<Outcome> getOutcomes() {
        return outcomes;
    }

    public void setOutcomes(List<Outcome> outcomes) {
        this.outcomes = outcomes;
    }

    /**
     * One completed task instance: its execution id, the chosen outcome id, the effective username
     * and the time it was recorded.
     */
    public static class Outcome implements Serializable {

        protected String executionId;
        protected String outcomeId;
        protected String user;
        protected Date date;

        /**
         * Lets an entry be created empty and then filled through the setters.
         */
        public Outcome() {
        }

        public Outcome(String executionId, String outcomeId, String user, Date date) {
            this.executionId = executionId;
            this.outcomeId = outcomeId;
            this.user = user;
            this.date = date;
        }

        public String getExecutionId() {
            return executionId;
        }

        public void setExecutionId(String executionId) {
            this.executionId = executionId;
        }

        public String getOutcomeId() {
            return outcomeId;
        }

        public void setOutcomeId(String outcomeId) {
            this.outcomeId = outcomeId;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }
    }
}
