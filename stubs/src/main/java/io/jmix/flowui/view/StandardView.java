/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.view;

import io.jmix.flowui.component.layout.ViewLayout;

public class StandardView extends View<ViewLayout> {
}
