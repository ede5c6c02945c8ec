package io.jmix.bpmflowui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An event name plus class name, expression or delegate expression, all held independently with no
 * checks between them.
 */
public class ExecutionListenerModel {

    protected String event;
    protected String className;
    protected String expression;
    protected String delegateExpression;
    /**
     * Starts as an empty mutable list; the setter stores the given list itself.
     */
    protected List<FieldModel> fields = new ArrayList<>();

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getDelegateExpression() {
        return delegateExpression;
    }

    public void setDelegateExpression(String delegateExpression) {
        this.delegateExpression = delegateExpression;
    }

    public List<FieldModel> getFields() {
        return fields;
    }

    public void setFields(List<FieldModel> fields) {
        this.fields = fields;
    }
}
