/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinSession;

import io.jmix.flowui.sys.ViewControllerWiring;
import io.jmix.flowui.sys.ViewDescriptorLoader;
import io.jmix.flowui.view.MessageBundle;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewRegistry;

import java.lang.reflect.Field;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * Creates views: instantiates the controller, injects its beans, builds its content from the
 * descriptor, injects its components, wires its handlers and fires InitEvent.
 */
@Component("flowui_Views")
public class Views {

    @Autowired
    protected ApplicationContext applicationContext;
    @Autowired
    protected ViewRegistry viewRegistry;
    @Autowired
    protected ViewDescriptorLoader viewDescriptorLoader;
    @Autowired
    protected ViewControllerWiring viewControllerWiring;

    public <V extends View<?>> V create(Class<V> viewClass) {
        V view = BeanUtils.instantiateClass(viewClass);
        applicationContext.getAutowireCapableBeanFactory().autowireBean(view);
        ReflectionUtils.doWithFields(viewClass, field -> setMessageGroup(view, field),
                field -> field.getType() == MessageBundle.class);
        viewDescriptorLoader.load(view);
        viewControllerWiring.wire(view);
        view.fireViewEvent(new View.InitEvent(view));
        return view;
    }

    @SuppressWarnings("unchecked")
    public <V extends View<?>> V create(String viewId) {
        return (V) create(viewRegistry.getViewInfo(viewId).getControllerClass());
    }

    private void setMessageGroup(View<?> view, Field field) throws IllegalAccessException {
        field.setAccessible(true);
        MessageBundle bundle = (MessageBundle) field.get(view);
        if (bundle != null) {
            bundle.setMessageGroup(view.getClass().getPackageName());
        }
    }

    /**
     * The UI of the current thread, created on first use with a session of its own (no browser):
     * views and dialogs are attached to it.
     */
    public static UI currentUi() {
        UI ui = UI.getCurrent();
        if (ui == null) {
            ui = new UI();
            // This session reports the lock as held for every thread, unlike VaadinSession, which
            // checks that the current thread holds it.
            ui.getInternals().setSession(new VaadinSession(null) {
                @Override
                public boolean hasLock() {
                    return true;
                }

                @Override
                public void checkHasLock() {
                }
            });
            UI.setCurrent(ui);
        }
        return ui;
    }
}
