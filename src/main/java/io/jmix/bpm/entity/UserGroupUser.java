package io.jmix.bpm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.util.UUID;

@Entity(name = "bpm_UserGroupUser")
public class UserGroupUser implements Serializable {

    @Id
    protected UUID id;
    /**
     * A username listed in a USERS group. userGroup points back to the owning group.
     */
    protected String username;
    protected UserGroup userGroup;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }
}
