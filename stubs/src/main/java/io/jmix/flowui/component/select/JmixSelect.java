/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.select;

import com.vaadin.flow.component.select.Select;

public class JmixSelect<V> extends Select<V> {
}
