/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.kit.action;

import com.vaadin.flow.component.Component;

import java.util.EventObject;

public class ActionPerformedEvent extends EventObject {

    protected final Component component;

    public ActionPerformedEvent(Action source, Component component) {
        super(source);
        this.component = component;
    }

    @Override
    public Action getSource() {
        return (Action) super.getSource();
    }

    public Component getComponent() {
        return component;
    }
}
