/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.kit.action;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.shared.Registration;

import java.util.function.Consumer;

public interface Action {

    String getId();

    String getText();

    Icon getIcon();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * Performs the action: subscribed listeners replace its own default work.
     */
    void actionPerform(Component component);

    Registration addActionPerformedListener(Consumer<ActionPerformedEvent> listener);

    /**
     * Notified when the enabled state changes, so that bound buttons follow it.
     */
    Registration addEnabledChangeListener(Runnable listener);
}
