package io.jmix.bpmflowui.model;

public class MultiInstanceLoopCharacteristicsModel {

    /**
     * A primitive, so it is false until set; the other values are null until set.
     */
    protected boolean sequential;
    /**
     * Like the other texts here, kept unparsed; nothing checks it in this class.
     */
    protected String loopCardinality;
    protected String collection;
    protected String elementVariable;
    protected String completionCondition;

    public boolean isSequential() {
        return sequential;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    public String getLoopCardinality() {
        return loopCardinality;
    }

    public void setLoopCardinality(String loopCardinality) {
        this.loopCardinality = loopCardinality;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public String getElementVariable() {
        return elementVariable;
    }

    public void setElementVariable(String elementVariable) {
        this.elementVariable = elementVariable;
    }

    public String getCompletionCondition() {
        return completionCondition;
    }

    public void setCompletionCondition(String completionCondition) {
        this.completionCondition = completionCondition;
    }
}
