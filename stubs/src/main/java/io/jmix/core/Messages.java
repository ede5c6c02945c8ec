/*
 * Stand-in of the host framework (not its real code): messages read from every messages.properties
 * under io/jmix on the class path. Keys are "<group>/<key>" or bare keys.
 */
package io.jmix.core;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component("core_Messages")
public class Messages {

    protected final Map<String, String> messages = new HashMap<>();

    /**
     * Reads no locale variants, unlike Jmix. A key in several files keeps the last value read.
     */
    public Messages() {
        try {
            for (Resource resource : new PathMatchingResourcePatternResolver()
                    .getResources("classpath*:io/jmix/**/messages.properties")) {
                Properties properties = new Properties();
                try (Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
                properties.forEach((key, value) -> messages.put((String) key, (String) value));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read messages", e);
        }
    }

    /**
     * Looks the code up as written; a missing code gives the code itself.
     */
    public String getMessage(String code) {
        return messages.getOrDefault(code, code);
    }

    public String getMessage(Class<?> cls, String key) {
        return getMessage(cls.getPackageName(), key);
    }

    public String getMessage(String group, String key) {
        return messages.getOrDefault(group + "/" + key, key);
    }

    public String formatMessage(String group, String key, Object... args) {
        return String.format(getMessage(group, key), args);
    }
}
