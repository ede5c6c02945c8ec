package io.jmix.bpm.service;

import io.jmix.bpm.entity.UserGroup;
import io.jmix.bpm.entity.UserGroupType;
import io.jmix.core.DataManager;
import io.jmix.core.security.UserRepository;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

/**
 * Groups are matched in memory: every group is loaded and filtered on each call.
 */
@Component("bpm_UserGroupService")
public class UserGroupService {

    @Autowired
    protected DataManager dataManager;
    @Autowired
    protected UserRepository userRepository;

    /**
     * The USERS groups that list the user and the ROLES groups that hold one of the user's roles.
     */
    public Collection<UserGroup> getUserGroups(String username) {
        // Role codes are the user's granted authority strings; an unknown username makes
        // loadUserByUsername throw instead of yielding no groups.
        Set<String> roleCodes = userRepository.loadUserByUsername(username).getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .collect(Collectors.toSet());

        List<UserGroup> userGroups = dataManager.load(UserGroup.class).all().list();
        // && binds tighter than ||, so each group type is tested only against its own list; a null
        // list never matches, nor does any other type.
        return userGroups.stream()
                .filter(group -> group.getType() == UserGroupType.USERS && group.getUserGroupUsers() != null
                        && group.getUserGroupUsers().stream().anyMatch(u -> Objects.equals(username, u.getUsername()))
                        || group.getType() == UserGroupType.ROLES && group.getUserGroupRoles() != null
                        && group.getUserGroupRoles().stream().anyMatch(r -> roleCodes.contains(r.getRoleCode())))
                .collect(Collectors.toList());
    }
}
