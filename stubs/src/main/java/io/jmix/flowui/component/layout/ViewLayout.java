/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.layout;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * The root layout of a view's content.
 */
public class ViewLayout extends VerticalLayout {
}
