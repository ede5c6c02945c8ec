/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.kit.component.button;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.shared.Registration;

import io.jmix.flowui.kit.action.Action;

public class JmixButton extends Button {

    protected Action action;
    protected Registration enabledRegistration;

    public JmixButton() {
        addClickListener(event -> {
            if (action != null) {
                action.actionPerform(this);
            }
        });
    }

    public Action getAction() {
        return action;
    }

    /**
     * A click performs the action, and the button is enabled while the action is.
     */
    public void setAction(Action action) {
        this.action = action;
        if (enabledRegistration != null) {
            enabledRegistration.remove();
        }
        if (action.getText() != null && getText().isEmpty()) {
            setText(action.getText());
        }
        if (action.getIcon() != null && getIcon() == null) {
            setIcon(action.getIcon());
        }
        setEnabled(action.isEnabled());
        enabledRegistration = action.addEnabledChangeListener(() -> setEnabled(action.isEnabled()));
    }
}
