/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.view;

import org.springframework.util.ClassUtils;

public class ViewInfo {

    protected final String id;
    protected final String controllerClassName;

    public ViewInfo(String id, String controllerClassName) {
        this.id = id;
        this.controllerClassName = controllerClassName;
    }

    public String getId() {
        return id;
    }

    public String getControllerClassName() {
        return controllerClassName;
    }

    @SuppressWarnings("unchecked")
    public Class<? extends View<?>> getControllerClass() {
        return (Class<? extends View<?>>) ClassUtils.resolveClassName(controllerClassName, null);
    }
}
