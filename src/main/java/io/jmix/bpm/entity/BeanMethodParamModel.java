package io.jmix.bpm.entity;

import java.io.Serializable;

/**
 * A parameter of a Spring bean method called from an expression: its name, its type's class name and
 * the value passed.
 */
public class BeanMethodParamModel implements Serializable {

    protected String name;
    protected String type;
    /**
     * Held as an untyped Object. The parameter's type is named separately, as a class name string.
     */
    protected Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
