package io.jmix.bpm.data.form;

import java.io.Serializable;

public class FormParam implements Serializable {

    protected String name;
    /**
     * The literal value, or the name of a process variable, depending on the value source.
     */
    protected String value;
    /**
     * ProcessFormDataExtractor always sets this. Any source other than "processVariable" reads as
     * DIRECT_VALUE.
     */
    protected FormParamValueSource valueSource;
    /**
     * The extractor never fills this; it is set later, once the value has been resolved.
     */
    protected Object evaluatedValue;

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

    public FormParamValueSource getValueSource() {
        return valueSource;
    }

    public void setValueSource(FormParamValueSource valueSource) {
        this.valueSource = valueSource;
    }

    public Object getEvaluatedValue() {
        return evaluatedValue;
    }

    public void setEvaluatedValue(Object evaluatedValue) {
        this.evaluatedValue = evaluatedValue;
    }
}
