/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.sys;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ClickNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;

import io.jmix.flowui.component.SupportsTypedValue;
import io.jmix.flowui.component.UiComponentUtils;
import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.kit.action.Action;
import io.jmix.flowui.kit.action.ActionPerformedEvent;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.Install;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Injects a view's {@link ViewComponent} fields by name and wires its {@link Subscribe} and
 * {@link Install} methods; the parameter type of a handler picks the listener it is added as.
 */
@org.springframework.stereotype.Component("flowui_ViewControllerWiring")
public class ViewControllerWiring {

    public void wire(View<?> view) {
        ReflectionUtils.doWithFields(view.getClass(), field -> inject(view, field),
                field -> field.isAnnotationPresent(ViewComponent.class));
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = view.getClass(); c != View.class; c = c.getSuperclass()) {
            methods.addAll(0, List.of(c.getDeclaredMethods()));
        }
        for (Method method : methods) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null) {
                subscribe(view, method, subscribe.id().isEmpty() ? subscribe.value() : subscribe.id(), subscribe.target());
            }
            Install install = method.getAnnotation(Install.class);
            if (install != null) {
                install(view, method, install);
            }
        }
    }

    protected void inject(View<?> view, Field field) throws IllegalAccessException {
        String name = field.getName();
        // The field name is the only key, and the data context is found only under the name
        // dataContext. Jmix also takes an id from the annotation and injects a DataContext by its
        // type.
        Object value = "dataContext".equals(name) ? view.getViewData().getDataContext()
                : view.getViewData().getContainer(name) != null ? view.getViewData().getContainer(name)
                : view.getComponentById(name) != null ? view.getComponentById(name)
                : view.getViewAction(name);
        if (value == null) {
            throw new IllegalStateException("No component " + name + " in view " + view.getViewId());
        }
        field.setAccessible(true);
        field.set(view, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void subscribe(View<?> view, Method method, String id, Target target) {
        Class<?> eventType = method.getParameterTypes()[0];
        // Data containers are the only target with their own branch, and any event but a property
        // change goes to the collection change listener. Jmix also routes item change events, data
        // context events and data loader events to those objects.
        if (target == Target.DATA_CONTAINER) {
            InstanceContainer<?> container = view.getViewData().getContainer(id);
            if (container == null) {
                throw new IllegalStateException("No data container " + id + " in view " + view.getViewId());
            }
            if (InstanceContainer.ItemPropertyChangeEvent.class.isAssignableFrom(eventType)) {
                container.addItemPropertyChangeListener(event -> invoke(view, method, event));
            } else {
                ((CollectionContainer<?>) container).addCollectionChangeListener(event -> invoke(view, method, event));
            }
        } else if (id.isEmpty()) {
            view.addViewListener((Class) eventType, event -> invoke(view, method, event));
        } else if (ActionPerformedEvent.class.isAssignableFrom(eventType)) {
            Action action = findAction(view, id);
            action.addActionPerformedListener(event -> invoke(view, method, event));
        } else {
            Component component = UiComponentUtils.findComponent(view, id)
                    .orElseThrow(() -> new IllegalStateException("No component " + id + " in view " + view.getViewId()));
            if (ClickEvent.class.isAssignableFrom(eventType)) {
                ((ClickNotifier<?>) component).addClickListener(event -> invoke(view, method, event));
            } else if (AbstractField.ComponentValueChangeEvent.class.isAssignableFrom(eventType)) {
                ((HasValue) component).addValueChangeListener(event -> invoke(view, method, event));
            } else if (SupportsTypedValue.TypedValueChangeEvent.class.isAssignableFrom(eventType)) {
                ((SupportsTypedValue) component).addTypedValueChangeListener(event -> invoke(view, method, event));
            } else {
                ComponentUtil.addListener(component, (Class) eventType, (ComponentEventListener) event -> invoke(view, method, event));
            }
        }
    }

    /**
     * A view action by id, or a grid's action by "gridId.actionId".
     */
    static Action findAction(View<?> view, String id) {
        int dot = id.indexOf('.');
        Action action = dot < 0 ? view.getViewAction(id)
                : ((DataGrid<?>) view.getComponentById(id.substring(0, dot))).getAction(id.substring(dot + 1));
        if (action == null) {
            throw new IllegalStateException("No action " + id + " in view " + view.getViewId());
        }
        return action;
    }

    /**
     * Installs the method as the delegate named by the subject: the data context's save delegate, or
     * the functional property of the target action or component set through its setter.
     */
    protected void install(View<?> view, Method method, Install install) {
        if (install.target() == Target.DATA_CONTEXT) {
            view.getViewData().getDataContext().setSaveDelegate(saveContext -> invoke(view, method, saveContext));
            return;
        }
        Object target = install.to().contains(".") ? findAction(view, install.to())
                : UiComponentUtils.findComponent(view, install.to()).orElseThrow();
        String setterName = "set" + StringUtils.capitalize(install.subject());
        Method setter = ReflectionUtils.findMethod(target.getClass(), setterName, (Class<?>[]) null);
        if (setter == null) {
            throw new IllegalStateException("Cannot install " + install.subject() + " to " + install.to());
        }
        Class<?> delegateType = setter.getParameterTypes()[0];
        Object delegate = Proxy.newProxyInstance(ClassUtils.getDefaultClassLoader(), new Class[]{delegateType},
                (proxy, m, args) -> m.isDefault() || m.getDeclaringClass() == Object.class
                        ? (m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode")
                        ? System.identityHashCode(proxy) : "installed " + method.getName())
                        : invoke(view, method, args == null ? Collections.emptyList().toArray() : args));
        ReflectionUtils.invokeMethod(setter, target, delegate);
    }

    @SuppressWarnings("unchecked")
    protected <T> T invoke(View<?> view, Method method, Object... args) {
        ReflectionUtils.makeAccessible(method);
        return (T) ReflectionUtils.invokeMethod(method, view, args);
    }
}
