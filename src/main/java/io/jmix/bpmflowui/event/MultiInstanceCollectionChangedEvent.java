package io.jmix.bpmflowui.event;

import io.jmix.bpmflowui.model.HasMultiInstanceLoopCharacteristics;

import org.springframework.context.ApplicationEvent;

/**
 * Tells that the multi-instance collection of a model element has changed, with the assignee
 * expression a user task of that element should use.
 */
public class MultiInstanceCollectionChangedEvent extends ApplicationEvent {

    /**
     * Both values are final, so an event always carries what it was built with.
     */
    protected final HasMultiInstanceLoopCharacteristics modelElement;
    protected final String userTaskAssigneeExpression;

    public MultiInstanceCollectionChangedEvent(Object source, HasMultiInstanceLoopCharacteristics modelElement,
                                               String userTaskAssigneeExpression) {
        // The source must not be null: EventObject rejects it with IllegalArgumentException.
        super(source);
        this.modelElement = modelElement;
        this.userTaskAssigneeExpression = userTaskAssigneeExpression;
    }

    public HasMultiInstanceLoopCharacteristics getModelElement() {
        return modelElement;
    }

    public String getUserTaskAssigneeExpression() {
        return userTaskAssigneeExpression;
    }
}
