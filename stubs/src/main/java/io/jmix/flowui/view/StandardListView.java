/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.view;

import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.kit.action.BaseAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * Lists entities. Opened for selection, its selectAction hands the selected rows of the lookup
 * component to the selection handler and closes the view.
 */
public class StandardListView<E> extends StandardView {

    protected Consumer<Collection<E>> selectionHandler;

    public StandardListView() {
        addViewAction(new BaseAction("selectAction") {
            @Override
            protected void execute(com.vaadin.flow.component.Component component) {
                DataGrid<E> lookup = getLookupComponent();
                if (selectionHandler != null && lookup != null) {
                    selectionHandler.accept(new ArrayList<>(lookup.getSelectedItems()));
                }
                close(StandardOutcome.SELECT);
            }
        });
        addViewAction(new BaseAction("discardAction") {
            @Override
            protected void execute(com.vaadin.flow.component.Component component) {
                close(StandardOutcome.DISCARD);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public DataGrid<E> getLookupComponent() {
        LookupComponent annotation = getClass().getAnnotation(LookupComponent.class);
        return annotation == null ? null : (DataGrid<E>) getComponentById(annotation.value());
    }

    public void setSelectionHandler(Consumer<Collection<E>> selectionHandler) {
        this.selectionHandler = selectionHandler;
    }
}
