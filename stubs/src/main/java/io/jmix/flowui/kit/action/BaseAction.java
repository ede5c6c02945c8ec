/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.kit.action;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.shared.Registration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class BaseAction implements Action {

    protected String id;
    protected String text;
    protected Icon icon;
    protected boolean enabled = true;
    protected final List<Consumer<ActionPerformedEvent>> listeners = new CopyOnWriteArrayList<>();
    protected final List<Runnable> enabledListeners = new CopyOnWriteArrayList<>();

    public BaseAction(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            enabledListeners.forEach(Runnable::run);
        }
    }

    @Override
    public void actionPerform(Component component) {
        if (!isEnabled()) {
            return;
        }
        if (listeners.isEmpty()) {
            execute(component);
        } else {
            ActionPerformedEvent event = new ActionPerformedEvent(this, component);
            listeners.forEach(listener -> listener.accept(event));
        }
    }

    /**
     * The action's own work, done when no listener is subscribed.
     */
    protected void execute(Component component) {
    }

    @Override
    public Registration addActionPerformedListener(Consumer<ActionPerformedEvent> listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    @Override
    public Registration addEnabledChangeListener(Runnable listener) {
        enabledListeners.add(listener);
        return () -> enabledListeners.remove(listener);
    }
}
