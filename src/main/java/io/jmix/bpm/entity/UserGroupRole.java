package io.jmix.bpm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.util.UUID;

@Entity(name = "bpm_UserGroupRole")
public class UserGroupRole implements Serializable {

    @Id
    protected UUID id;
    /**
     * A role whose holders belong to a ROLES group. userGroup points back to the owning group.
     */
    protected String roleCode;
    protected UserGroup userGroup;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getRoleCode() {
        return roleCode;
    }

    public void setRoleCode(String roleCode) {
        this.roleCode = roleCode;
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }
}
