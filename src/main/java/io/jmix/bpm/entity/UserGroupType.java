package io.jmix.bpm.entity;

/**
 * Selects which of UserGroup's two member lists holds the group's members.
 */
public enum UserGroupType {
    USERS,
    ROLES
}
