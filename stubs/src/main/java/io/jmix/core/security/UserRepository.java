/*
 * Stand-in of the host framework (not its real code): an in-memory user repository, filled by the
 * application or a test.
 */
package io.jmix.core.security;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

@Component("core_UserRepository")
public class UserRepository implements UserDetailsService {

    protected final Map<String, UserDetails> users = new ConcurrentSkipListMap<>();

    public void addUser(UserDetails user) {
        users.put(user.getUsername(), user);
    }

    /**
     * Users whose name contains the text, ignoring case; "" gives all.
     */
    public List<UserDetails> getByUsernameLike(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        return users.values().stream()
                .filter(user -> user.getUsername().toLowerCase(Locale.ROOT).contains(lower))
                .toList();
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        UserDetails user = users.get(username);
        if (user == null) {
            throw new UsernameNotFoundException("User not found: " + username);
        }
        return user;
    }
}
