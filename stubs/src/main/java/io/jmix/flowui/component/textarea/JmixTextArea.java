/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.textarea;

import com.vaadin.flow.component.textfield.TextArea;

public class JmixTextArea extends TextArea {

    /**
     * A null value clears the field.
     */
    @Override
    public void setValue(String value) {
        super.setValue(value == null ? "" : value);
    }
}
