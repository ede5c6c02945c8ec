package io.jmix.bpmflowui.model;

/**
 * A name-value pair of plain texts, kept as given.
 */
public class ExtensionPropertyModel {

    protected String name;
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
