package io.jmix.bpmflowui.model;

/**
 * Four independent texts; none is derived from another, and none is checked here.
 */
public class FieldModel {

    protected String name;
    protected String string;
    protected String stringValue;
    protected String expression;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
