/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.checkbox;

import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.shared.Registration;

public class JmixCheckbox extends Checkbox {

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Registration addValueChangeListener(HasValue.ValueChangeListener listener) {
        return super.addValueChangeListener(listener);
    }
}
