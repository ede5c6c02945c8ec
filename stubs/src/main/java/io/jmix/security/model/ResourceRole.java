/*
 * Stand-in of the host framework (not its real code): a role by code and name.
 */
package io.jmix.security.model;

public class ResourceRole {

    protected final String code;
    protected final String name;

    public ResourceRole(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
