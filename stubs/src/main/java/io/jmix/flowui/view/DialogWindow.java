/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.view;

import com.vaadin.flow.shared.Registration;

import io.jmix.flowui.Views;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A view shown as a dialog: opening attaches the view to the current UI, closing detaches it and
 * notifies the after-close listeners.
 */
public class DialogWindow<V extends View<?>> {

    protected final V view;
    protected final List<Consumer<AfterCloseEvent<V>>> afterCloseListeners = new CopyOnWriteArrayList<>();
    protected boolean opened;

    public DialogWindow(V view) {
        this.view = view;
        view.setCloseHandler(this::close);
    }

    public V getView() {
        return view;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open() {
        opened = true;
        // Adds the view straight to the current UI, while Jmix shows it inside a Vaadin Dialog.
        Views.currentUi().add(view);
    }

    public void close(StandardOutcome outcome) {
        opened = false;
        view.getElement().removeFromParent();
        AfterCloseEvent<V> event = new AfterCloseEvent<>(this, outcome);
        afterCloseListeners.forEach(listener -> listener.accept(event));
    }

    public Registration addAfterCloseListener(Consumer<AfterCloseEvent<V>> listener) {
        afterCloseListeners.add(listener);
        return () -> afterCloseListeners.remove(listener);
    }

    public static class AfterCloseEvent<V extends View<?>> extends EventObject {

        protected final StandardOutcome outcome;

        public AfterCloseEvent(DialogWindow<V> source, StandardOutcome outcome) {
            super(source);
            this.outcome = outcome;
        }

        @SuppressWarnings("unchecked")
        public V getView() {
            return ((DialogWindow<V>) getSource()).getView();
        }

        public boolean closedWith(StandardOutcome outcome) {
            return this.outcome == outcome;
        }
    }
}
