package io.jmix.bpmflowui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of a script task. The loop characteristics object and both lists exist from
 * construction, so their getters return non-null values unless a setter stored null.
 */
public class ScriptTaskModel implements HasExecutionListeners, HasMultiInstanceLoopCharacteristics, HasExtensionProperties {

    protected String businessId;
    protected String name;
    protected String script;
    protected String scriptFormat;
    protected String resultVariable;
    /**
     * This object is present even for a task that has no multi-instance settings.
     */
    protected MultiInstanceLoopCharacteristicsModel multiInstanceLoopCharacteristics = new MultiInstanceLoopCharacteristicsModel();
    protected List<ExecutionListenerModel> executionListeners = new ArrayList<>();
    protected List<ExtensionPropertyModel> extensionProperties = new ArrayList<>();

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

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getScriptFormat() {
        return scriptFormat;
    }

    public void setScriptFormat(String scriptFormat) {
        this.scriptFormat = scriptFormat;
    }

    public String getResultVariable() {
        return resultVariable;
    }

    public void setResultVariable(String resultVariable) {
        this.resultVariable = resultVariable;
    }

    public MultiInstanceLoopCharacteristicsModel getMultiInstanceLoopCharacteristics() {
        return multiInstanceLoopCharacteristics;
    }

    public void setMultiInstanceLoopCharacteristics(MultiInstanceLoopCharacteristicsModel multiInstanceLoopCharacteristics) {
        this.multiInstanceLoopCharacteristics = multiInstanceLoopCharacteristics;
    }

    public List<ExecutionListenerModel> getExecutionListeners() {
        return executionListeners;
    }

    public void setExecutionListeners(List<ExecutionListenerModel> executionListeners) {
        this.executionListeners = executionListeners;
    }

    public List<ExtensionPropertyModel> getExtensionProperties() {
        return extensionProperties;
    }

    /**
     * Stores the list as given. Later changes to that list show through the getter.
     */
    public void setExtensionProperties(List<ExtensionPropertyModel> extensionProperties) {
        this.extensionProperties = extensionProperties;
    }
}
