/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.combobox;

import com.vaadin.flow.component.combobox.ComboBox;

public class JmixComboBox<V> extends ComboBox<V> {
}
