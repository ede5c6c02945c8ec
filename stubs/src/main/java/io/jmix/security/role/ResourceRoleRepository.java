/*
 * Stand-in of the host framework (not its real code): an in-memory role repository, filled by the
 * application or a test.
 */
package io.jmix.security.role;

import io.jmix.security.model.ResourceRole;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.stereotype.Component;

@Component("sec_ResourceRoleRepository")
public class ResourceRoleRepository {

    protected final Map<String, ResourceRole> roles = new ConcurrentSkipListMap<>();

    public void addRole(ResourceRole role) {
        roles.put(role.getCode(), role);
    }

    /**
     * The role with the code, or null.
     */
    public ResourceRole getRoleByCode(String code) {
        // Unlike this stub, Jmix's getRoleByCode throws for an unknown code.
        return roles.get(code);
    }

    public Collection<ResourceRole> getAllRoles() {
        return roles.values();
    }
}
