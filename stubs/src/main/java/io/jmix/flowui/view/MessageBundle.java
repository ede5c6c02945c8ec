/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.view;

import io.jmix.core.Messages;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The messages of one view's group, which is the package of its controller.
 */
@Component("flowui_MessageBundle")
@Scope("prototype")
public class MessageBundle {

    @Autowired
    protected Messages messages;

    protected String messageGroup;

    public void setMessageGroup(String messageGroup) {
        this.messageGroup = messageGroup;
    }

    public String getMessage(String key) {
        return messages.getMessage(messageGroup, key);
    }

    public String formatMessage(String key, Object... params) {
        return String.format(getMessage(key), params);
    }
}
