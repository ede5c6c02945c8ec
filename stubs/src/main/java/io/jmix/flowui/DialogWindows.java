/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui;

import io.jmix.core.Metadata;
import io.jmix.flowui.component.UiComponentUtils;
import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.model.DataContext;
import io.jmix.flowui.view.DialogWindow;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.StandardListView;
import io.jmix.flowui.view.StandardOutcome;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewRegistry;

import java.util.Collection;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds views shown as dialogs.
 */
@Component("flowui_DialogWindows")
public class DialogWindows {

    @Autowired
    protected Views views;
    @Autowired
    protected ViewRegistry viewRegistry;
    @Autowired
    protected Metadata metadata;

    /**
     * The origin is ignored in this stub; Jmix opens the dialog from that view.
     */
    public <V extends View<?>> WindowBuilder<V> view(View<?> origin, Class<V> viewClass) {
        return new WindowBuilder<>(() -> views.create(viewClass));
    }

    public WindowBuilder<View<?>> view(View<?> origin, String viewId) {
        return new WindowBuilder<>(() -> views.create(viewId));
    }

    public <E> DetailWindowBuilder<E, View<?>> detail(View<?> origin, Class<E> entityClass) {
        return new DetailWindowBuilder<>(entityClass, null);
    }

    public <E> DetailWindowBuilder<E, View<?>> detail(DataGrid<E> grid) {
        return new DetailWindowBuilder<>(grid.getContainer().getEntityClass(), grid);
    }

    /**
     * Opens the lookup view (by id, or the list view of the entity class) whose selection goes to
     * the handler.
     */
    @SuppressWarnings("unchecked")
    public <E> DialogWindow<View<?>> lookup(View<?> origin, String viewId, Class<E> entityClass,
                                            Consumer<Collection<E>> selectionHandler) {
        String id = viewId != null ? viewId : viewRegistry.getLookupViewInfo(entityClass).getId();
        StandardListView<E> view = views.create(id);
        view.setSelectionHandler(selectionHandler);
        return new DialogWindow<>(view);
    }

    public <E> DialogWindow<View<?>> lookup(View<?> origin, Class<E> entityClass, Consumer<Collection<E>> handler) {
        return lookup(origin, null, entityClass, handler);
    }

    public interface ViewSupplier<V> {
        V get();
    }

    public class WindowBuilder<V extends View<?>> {

        protected final ViewSupplier<V> viewSupplier;
        protected Consumer<DialogWindow.AfterCloseEvent<V>> afterCloseListener;

        protected WindowBuilder(ViewSupplier<V> viewSupplier) {
            this.viewSupplier = viewSupplier;
        }

        public WindowBuilder<V> withAfterCloseListener(Consumer<DialogWindow.AfterCloseEvent<V>> listener) {
            this.afterCloseListener = listener;
            return this;
        }

        public DialogWindow<V> build() {
            DialogWindow<V> window = new DialogWindow<>(viewSupplier.get());
            if (afterCloseListener != null) {
                window.addAfterCloseListener(afterCloseListener);
            }
            return window;
        }

        public DialogWindow<V> open() {
            DialogWindow<V> window = build();
            window.open();
            return window;
        }
    }

    /**
     * Opens a detail view of an entity: a new one, a given one, or the grid's selected row. On save,
     * the saved instance is put in place of the edited row of the grid's container, or added to it.
     */
    public class DetailWindowBuilder<E, V extends View<?>> {

        protected final Class<E> entityClass;
        protected final DataGrid<E> grid;
        protected Class<? extends View<?>> viewClass;
        protected E entity;
        protected boolean newEntity;
        protected Consumer<E> initializer;
        protected boolean addFirst = true;
        protected DataContext parentDataContext;
        protected Consumer<DialogWindow.AfterCloseEvent<V>> afterCloseListener;

        protected DetailWindowBuilder(Class<E> entityClass, DataGrid<E> grid) {
            this.entityClass = entityClass;
            this.grid = grid;
        }

        public DetailWindowBuilder<E, V> newEntity() {
            this.newEntity = true;
            return this;
        }

        public DetailWindowBuilder<E, V> editEntity(E entity) {
            this.entity = entity;
            return this;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <X extends View<?>> DetailWindowBuilder<E, X> withViewClass(Class<X> viewClass) {
            this.viewClass = viewClass;
            return (DetailWindowBuilder) this;
        }

        public DetailWindowBuilder<E, V> withInitializer(Consumer<E> initializer) {
            this.initializer = initializer;
            return this;
        }

        public DetailWindowBuilder<E, V> withAddFirst(boolean addFirst) {
            this.addFirst = addFirst;
            return this;
        }

        public DetailWindowBuilder<E, V> withParentDataContext(DataContext parentDataContext) {
            this.parentDataContext = parentDataContext;
            return this;
        }

        public DetailWindowBuilder<E, V> withAfterCloseListener(Consumer<DialogWindow.AfterCloseEvent<V>> listener) {
            this.afterCloseListener = listener;
            return this;
        }

        @SuppressWarnings("unchecked")
        public DialogWindow<V> build() {
            E edited = entity;
            if (newEntity || (edited == null && grid == null)) {
                edited = metadata.create(entityClass);
                if (initializer != null) {
                    initializer.accept(edited);
                }
            } else if (edited == null) {
                edited = grid.getSingleSelectedItem();
            }
            StandardDetailView<E> view = (StandardDetailView<E>) (viewClass != null ? views.create(viewClass)
                    : views.create(viewRegistry.getDetailViewInfo(entityClass).getId()));
            if (parentDataContext != null) {
                view.getViewData().getDataContext().setParent(parentDataContext);
            }
            view.setEntityToEdit(edited);
            DialogWindow<V> window = new DialogWindow<>((V) view);
            E existing = newEntity ? null : edited;
            if (grid != null) {
                CollectionContainer<E> container = grid.getContainer();
                window.addAfterCloseListener(event -> {
                    if (event.closedWith(StandardOutcome.SAVE)) {
                        container.replaceOrAdd(existing, (E) view.getSavedEntity(), addFirst);
                    }
                });
            }
            if (afterCloseListener != null) {
                window.addAfterCloseListener(afterCloseListener);
            }
            return window;
        }

        public DialogWindow<V> open() {
            DialogWindow<V> window = build();
            window.open();
            return window;
        }
    }
}
