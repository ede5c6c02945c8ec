/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.action;

import com.vaadin.flow.component.Component;

import io.jmix.flowui.kit.action.ActionPerformedEvent;
import io.jmix.flowui.kit.action.BaseAction;

import java.util.function.Consumer;

/**
 * An answer of an option dialog.
 */
public class DialogAction extends BaseAction {

    public enum Type {
        OK, CANCEL, YES, NO
    }

    protected final Type type;
    protected Consumer<ActionPerformedEvent> handler;

    public DialogAction(Type type) {
        super(type.name().toLowerCase());
        this.type = type;
        // Here the text is the upper-case type name; Jmix takes a localized caption from its
        // messages instead.
        this.text = type.name();
    }

    public Type getType() {
        return type;
    }

    public DialogAction withHandler(Consumer<ActionPerformedEvent> handler) {
        this.handler = handler;
        return this;
    }

    @Override
    protected void execute(Component component) {
        if (handler != null) {
            handler.accept(new ActionPerformedEvent(this, component));
        }
    }
}
