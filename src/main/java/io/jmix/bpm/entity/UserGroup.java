package io.jmix.bpm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * A named group of users: either listed by username (USERS) or given by role (ROLES).
 */
@Entity(name = "bpm_UserGroup")
public class UserGroup implements Serializable {

    @Id
    protected UUID id;
    protected String code;
    protected String name;
    protected UserGroupType type;
    /**
     * Only the list that matches type holds the members: userGroupUsers for USERS, userGroupRoles
     * for ROLES. Either may be null.
     */
    protected List<UserGroupUser> userGroupUsers;
    protected List<UserGroupRole> userGroupRoles;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UserGroupType getType() {
        return type;
    }

    public void setType(UserGroupType type) {
        this.type = type;
    }

    public List<UserGroupUser> getUserGroupUsers() {
        return userGroupUsers;
    }

    public void setUserGroupUsers(List<UserGroupUser> userGroupUsers) {
        this.userGroupUsers = userGroupUsers;
    }

    public List<UserGroupRole> getUserGroupRoles() {
        return userGroupRoles;
    }

    public void setUserGroupRoles(List<UserGroupRole> userGroupRoles) {
        this.userGroupRoles = userGroupRoles;
    }
}
