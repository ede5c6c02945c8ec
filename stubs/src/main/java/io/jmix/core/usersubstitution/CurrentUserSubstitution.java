/*
 * Stand-in of the host framework (not its real code): the current user, with no substitution.
 */
package io.jmix.core.usersubstitution;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

@Component("core_CurrentUserSubstitution")
public class CurrentUserSubstitution {

    /**
     * The principal of the authentication in Spring Security's context.
     */
    public UserDetails getEffectiveUser() {
        return (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
    }
}
