/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.multiselectcombobox;

import com.vaadin.flow.component.combobox.MultiSelectComboBox;

public class JmixMultiSelectComboBox<V> extends MultiSelectComboBox<V> {
}
