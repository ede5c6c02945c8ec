/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui;

import com.vaadin.flow.router.QueryParameters;

import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewOpenedEvent;

import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Navigation without a browser: the target view is created, gets the query parameters, is
 * announced by a {@link ViewOpenedEvent}, replaces the current navigated view in the UI, and then
 * the after-navigation handler runs.
 */
@Component("flowui_ViewNavigators")
public class ViewNavigators {

    @Autowired
    protected Views views;
    @Autowired
    protected ApplicationEventPublisher eventPublisher;

    protected View<?> currentView;

    public View<?> getCurrentView() {
        return currentView;
    }

    public <V extends View<?>> ViewNavigator<V> view(Class<V> viewClass) {
        return new ViewNavigator<>(viewClass);
    }

    public record AfterViewNavigationEvent<V>(V view) {
        public V getView() {
            return view;
        }
    }

    public class ViewNavigator<V extends View<?>> {

        protected final Class<V> viewClass;
        protected boolean backwardNavigation;
        protected QueryParameters queryParameters = QueryParameters.empty();
        protected Consumer<AfterViewNavigationEvent<V>> afterNavigationHandler;

        protected ViewNavigator(Class<V> viewClass) {
            this.viewClass = viewClass;
        }

        public ViewNavigator<V> withBackwardNavigation(boolean backwardNavigation) {
            this.backwardNavigation = backwardNavigation;
            return this;
        }

        public ViewNavigator<V> withQueryParameters(QueryParameters queryParameters) {
            this.queryParameters = queryParameters;
            return this;
        }

        public ViewNavigator<V> withAfterNavigationHandler(Consumer<AfterViewNavigationEvent<V>> handler) {
            this.afterNavigationHandler = handler;
            return this;
        }

        /**
         * Creates and attaches the view directly; Jmix goes through the Vaadin router, which
         * changes the URL.
         */
        public void navigate() {
            V view = views.create(viewClass);
            view.setQueryParameters(queryParameters);
            eventPublisher.publishEvent(new ViewOpenedEvent(view, queryParameters));
            if (currentView != null) {
                currentView.getElement().removeFromParent();
            }
            currentView = view;
            Views.currentUi().add(view);
            if (afterNavigationHandler != null) {
                afterNavigationHandler.accept(new AfterViewNavigationEvent<>(view));
            }
        }
    }
}
