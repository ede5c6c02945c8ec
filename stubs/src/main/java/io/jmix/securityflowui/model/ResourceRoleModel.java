/*
 * Stand-in of the host framework (not its real code): a role as shown in views.
 */
package io.jmix.securityflowui.model;

public class ResourceRoleModel {

    protected String code;
    protected String name;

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
}
