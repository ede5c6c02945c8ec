/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Plain notifications: shown ones are logged and kept in order.
 */
@Component("flowui_Notifications")
public class Notifications {

    private static final Logger log = LoggerFactory.getLogger(Notifications.class);

    public enum Type {
        DEFAULT, SUCCESS, WARNING, ERROR
    }

    public record Shown(String text, Type type) {
    }

    protected final List<Shown> shown = new CopyOnWriteArrayList<>();

    public List<Shown> getShown() {
        return shown;
    }

    public NotificationBuilder create(String text) {
        return new NotificationBuilder(text);
    }

    public class NotificationBuilder {

        protected final String text;
        protected Type type = Type.DEFAULT;

        protected NotificationBuilder(String text) {
            this.text = text;
        }

        public NotificationBuilder withType(Type type) {
            this.type = type;
            return this;
        }

        /**
         * Only logs and records it; Jmix shows a Vaadin notification.
         */
        public void show() {
            log.info("Notification ({}): {}", type, text);
            shown.add(new Shown(text, type));
        }
    }
}
