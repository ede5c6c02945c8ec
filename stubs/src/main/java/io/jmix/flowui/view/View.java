/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.view;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.shared.Registration;

import io.jmix.flowui.kit.action.Action;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A view: a component whose content is built from its descriptor. InitEvent fires once the view is
 * created and wired; BeforeShowEvent and ReadyEvent fire when it is first attached to the UI, that
 * is when a dialog or navigation opens it or when a parent adds it.
 */
public class View<T extends Component> extends Composite<T> {

    protected T content;
    protected final Map<String, Component> components = new HashMap<>();
    protected final Map<String, Action> viewActions = new LinkedHashMap<>();
    protected final ViewData viewData = new ViewData();
    protected Consumer<StandardOutcome> closeHandler;
    protected QueryParameters queryParameters = QueryParameters.empty();
    protected boolean shown;

    @Override
    protected T initContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }

    public String getViewId() {
        ViewController controller = getClass().getAnnotation(ViewController.class);
        return controller != null ? controller.value() : getClass().getName();
    }

    public Component getComponentById(String id) {
        return components.get(id);
    }

    public void registerComponent(String id, Component component) {
        components.put(id, component);
    }

    public Action getViewAction(String id) {
        return viewActions.get(id);
    }

    public void addViewAction(Action action) {
        viewActions.put(action.getId(), action);
    }

    public ViewData getViewData() {
        return viewData;
    }

    public QueryParameters getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(QueryParameters queryParameters) {
        this.queryParameters = queryParameters;
    }

    public void setCloseHandler(Consumer<StandardOutcome> closeHandler) {
        this.closeHandler = closeHandler;
    }

    /**
     * No BeforeCloseEvent or AfterCloseEvent fires here; Jmix fires both, and a BeforeCloseEvent
     * handler can stop the close.
     */
    public void close(StandardOutcome outcome) {
        if (closeHandler != null) {
            closeHandler.accept(outcome);
        } else {
            getElement().removeFromParent();
        }
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        if (!shown) {
            shown = true;
            beforeShow();
            fireEvent(new BeforeShowEvent(this));
            fireEvent(new ReadyEvent(this));
        }
    }

    /**
     * Runs before the BeforeShowEvent handlers: loads the data containers that have a query.
     */
    protected void beforeShow() {
        viewData.load();
    }

    public <E extends ComponentEvent<?>> Registration addViewListener(Class<E> eventType,
                                                                      ComponentEventListener<E> listener) {
        return addListener(eventType, listener);
    }

    public void fireViewEvent(ComponentEvent<?> event) {
        fireEvent(event);
    }

    public static class InitEvent extends ComponentEvent<View<?>> {
        public InitEvent(View<?> source) {
            super(source, false);
        }
    }

    public static class BeforeShowEvent extends ComponentEvent<View<?>> {
        public BeforeShowEvent(View<?> source) {
            super(source, false);
        }
    }

    public static class ReadyEvent extends ComponentEvent<View<?>> {
        public ReadyEvent(View<?> source) {
            super(source, false);
        }
    }
}
