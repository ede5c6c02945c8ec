/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.view;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.HasValue;

import io.jmix.core.Metadata;
import io.jmix.flowui.Notifications;
import io.jmix.flowui.kit.action.BaseAction;
import io.jmix.flowui.model.InstanceContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ResolvableType;

/**
 * Edits one entity. When shown, the entity to edit (or the container's item, or a new one) is
 * merged into the view's data context and put into the edited-entity container. Save commits the
 * data context.
 */
public class StandardDetailView<E> extends StandardView {

    @Autowired
    protected Metadata metadata;
    @Autowired
    protected Notifications notifications;

    protected E entityToEdit;
    protected E editedEntity;
    protected Object savedEntity;
    protected boolean showSaveNotification = true;

    public StandardDetailView() {
        addViewAction(new BaseAction("saveAction") {
            @Override
            protected void execute(com.vaadin.flow.component.Component component) {
                closeWithSave();
            }
        });
        addViewAction(new BaseAction("closeAction") {
            @Override
            protected void execute(com.vaadin.flow.component.Component component) {
                close(StandardOutcome.CLOSE);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public Class<E> getEntityClass() {
        return (Class<E>) ResolvableType.forClass(getClass()).as(StandardDetailView.class).getGeneric(0).resolve();
    }

    public void setEntityToEdit(E entity) {
        this.entityToEdit = entity;
        if (shown) {
            applyEntityToEdit();
        }
    }

    @Override
    protected void beforeShow() {
        super.beforeShow();
        applyEntityToEdit();
    }

    protected void applyEntityToEdit() {
        InstanceContainer<E> container = getEditedEntityContainer();
        E entity = entityToEdit != null ? entityToEdit
                : container != null && container.getItem() != null ? container.getItem() : metadata.create(getEntityClass());
        editedEntity = getViewData().getDataContext().merge(entity);
        if (container != null) {
            container.setItem(editedEntity);
            editedEntity = container.getItem();
        }
    }

    protected InstanceContainer<E> getEditedEntityContainer() {
        EditedEntityContainer annotation = getClass().getAnnotation(EditedEntityContainer.class);
        InstanceContainer<E> container = annotation == null ? null : getViewData().getContainer(annotation.value());
        return container != null && getEntityClass().isAssignableFrom(container.getEntityClass()) ? container : null;
    }

    public E getEditedEntity() {
        InstanceContainer<E> container = getEditedEntityContainer();
        if (container != null && container.getItem() != null) {
            return container.getItem();
        }
        return editedEntity != null ? editedEntity : entityToEdit;
    }

    public void setShowSaveNotification(boolean showSaveNotification) {
        this.showSaveNotification = showSaveNotification;
    }

    /**
     * The saved instance of the edited entity after a save: the parent context's instance or what
     * the store returned.
     */
    public Object getSavedEntity() {
        return savedEntity;
    }

    /**
     * Saves unless a visible required field of the view is empty; then a notification names the
     * empty fields. Tells whether it saved.
     */
    public boolean save() {
        // Only fields with a required indicator are checked, while Jmix also runs component
        // validators and bean validation before saving.
        if (!validateRequiredFields()) {
            return false;
        }
        Map<Object, Object> saved = getViewData().getDataContext().save();
        savedEntity = saved.getOrDefault(getEditedEntity(), getEditedEntity());
        if (showSaveNotification) {
            notifications.create("Changes saved").show();
        }
        return true;
    }

    public void closeWithSave() {
        if (save()) {
            close(StandardOutcome.SAVE);
        }
    }

    protected boolean validateRequiredFields() {
        List<String> empty = new ArrayList<>();
        collectEmptyRequiredFields(getContent(), empty);
        if (!empty.isEmpty()) {
            notifications.create("Fill in the required fields: " + String.join(", ", empty))
                    .withType(Notifications.Type.WARNING).show();
        }
        return empty.isEmpty();
    }

    protected void collectEmptyRequiredFields(Component component, List<String> empty) {
        if (!component.isVisible()) {
            return;
        }
        if (component instanceof HasValue<?, ?> field && field.isRequiredIndicatorVisible() && field.isEmpty()) {
            String label = component instanceof HasLabel hasLabel ? hasLabel.getLabel() : null;
            empty.add(label != null ? label : component.getId().orElse(""));
        }
        component.getChildren().forEach(child -> collectEmptyRequiredFields(child, empty));
    }
}
