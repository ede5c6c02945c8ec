/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.view;

import com.vaadin.flow.router.QueryParameters;

import org.springframework.context.ApplicationEvent;

/**
 * Published when navigation opens a view, before its BeforeShowEvent.
 */
public class ViewOpenedEvent extends ApplicationEvent {

    protected final QueryParameters queryParameters;

    public ViewOpenedEvent(View<?> view, QueryParameters queryParameters) {
        super(view);
        this.queryParameters = queryParameters;
    }

    public View<?> getView() {
        return (View<?>) getSource();
    }

    public QueryParameters getQueryParameters() {
        return queryParameters;
    }
}
