package io.jmix.bpmflowui.view.modeler.impl;

import io.jmix.bpmflowui.view.modeler.properties.AbstractElementPropertiesComponent;
import io.jmix.flowui.Views;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.View;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates the views that the properties panels embed. A created view is shown (and its
 * BeforeShowEvent fires) when the caller adds it to its layout, after the caller's setters.
 */
@Component("bpm_FragmentCreator")
public class FragmentCreator {

    @Autowired
    protected Views views;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends View<?>> T createList(Class<T> viewClass) {
        return (T) views.create((Class) viewClass);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T createView(View<?> parent, Object entity, Class<T> viewClass) {
        View<?> view = views.create((Class) viewClass);
        // Properties panels are checked first and get setEditedEntity. Detail views get
        // setEntityToEdit, and any other view gets no entity.
        if (view instanceof AbstractElementPropertiesComponent component) {
            component.setEditedEntity(entity);
        } else if (view instanceof StandardDetailView detailView) {
            detailView.setEntityToEdit(entity);
        }
        // The cast is unchecked; a class that does not match T fails at the caller.
        return (T) view;
    }
}
