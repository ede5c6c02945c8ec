package io.jmix.bpm.entity;

import java.io.Serializable;

/**
 * Data about one process definition: the engine id, the key shared by all its versions, the name,
 * the version number and a description.
 */
public class ProcessDefinitionData implements Serializable {

    protected String id;
    protected String key;
    protected String name;
    protected Integer version;
    protected String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
