package io.jmix.bpm.entity;

import java.io.Serializable;

/**
 * A process variable as shown and edited in the UI.
 */
public class VariableInstanceData implements Serializable {

    protected String id;
    protected String name;
    /**
     * The type is named as a string, while the value is an untyped Object.
     */
    protected String typeName;
    protected Object value;
    /**
     * The id of the execution the variable is set on.
     */
    protected String executionId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }
}
