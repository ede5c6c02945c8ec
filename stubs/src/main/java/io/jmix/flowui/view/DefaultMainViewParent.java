/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.view;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.RouterLayout;

/**
 * The layout that routed views are shown in.
 */
public class DefaultMainViewParent extends Div implements RouterLayout {
}
