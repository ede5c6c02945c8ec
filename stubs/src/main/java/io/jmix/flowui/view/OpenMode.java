/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.view;

public enum OpenMode {
    NAVIGATION, DIALOG
}
