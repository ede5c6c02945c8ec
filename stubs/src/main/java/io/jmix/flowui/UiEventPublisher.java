/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;

import io.jmix.flowui.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.util.ReflectionUtils;

/**
 * Publishes an event to the application and to the {@link EventListener} methods of the views
 * open in the current UI.
 */
@org.springframework.stereotype.Component("flowui_UiEventPublisher")
public class UiEventPublisher {

    @Autowired
    protected ApplicationEventPublisher applicationEventPublisher;

    public void publishEvent(ApplicationEvent event) {
        applicationEventPublisher.publishEvent(event);
        // Only views of the current UI are reached here; Jmix's publishEvent reaches every UI of
        // the current user.
        UI ui = UI.getCurrent();
        if (ui == null) {
            return;
        }
        List<View<?>> views = new ArrayList<>();
        collectViews(ui, views);
        for (View<?> view : views) {
            ReflectionUtils.doWithMethods(view.getClass(), method -> invoke(view, method, event),
                    method -> method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isInstance(event));
        }
    }

    protected void collectViews(Component component, List<View<?>> views) {
        if (component instanceof View<?> view) {
            views.add(view);
        }
        component.getChildren().forEach(child -> collectViews(child, views));
    }

    protected void invoke(View<?> view, Method method, ApplicationEvent event) {
        ReflectionUtils.makeAccessible(method);
        ReflectionUtils.invokeMethod(method, view, event);
    }
}
