package io.jmix.bpmflowui.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessVariableModel {

    protected String name;
    protected String type;
    protected List<ProcessVariablePropertyModel> properties = new ArrayList<>();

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

    public List<ProcessVariablePropertyModel> getProperties() {
        return properties;
    }

    public void setProperties(List<ProcessVariablePropertyModel> properties) {
        this.properties = properties;
    }

    /**
     * The properties as a name to value map, read from the properties list.
     */
    public Map<String, String> getPropertiesMap() {
        // Returns a fresh map on each call, so edits to it never reach the list. A null list gives
        // an empty map. For duplicate names the last property wins.
        Map<String, String> map = new HashMap<>();
        if (properties != null) {
            properties.forEach(property -> map.put(property.getName(), property.getValue()));
        }
        return map;
    }
}
