/*
 * Stand-in of the host framework (not its real code): attributes of the one user session.
 */
package io.jmix.core.session;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component("core_SessionData")
public class SessionData {

    protected final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public Set<String> getAttributeNames() {
        return attributes.keySet();
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
