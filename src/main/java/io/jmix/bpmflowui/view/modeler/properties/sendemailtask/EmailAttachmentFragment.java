/*
 * List view of e-mail attachments that works on a list handed in by its caller rather than loading
 * its own. setParentData fills emailAttachmentsDc, and addChangeDataContainerListener passes the
 * updated list back after user changes. The create and edit grid actions open EmailAttachmentEdit
 * in a dialog tied to this view's dataContext, so saved edits flow into the same container.
 */
package io.jmix.bpmflowui.view.modeler.properties.sendemailtask;

import io.jmix.bpm.entity.EmailAttachmentModel;
import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.kit.action.ActionPerformedEvent;
import io.jmix.flowui.kit.component.button.JmixButton;
import io.jmix.flowui.model.CollectionChangeType;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.model.DataContext;
import io.jmix.flowui.view.StandardListView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;

@ViewController("bpm_EmailAttachmentFragment")
@ViewDescriptor("email-attachment-fragment.xml")
public class EmailAttachmentFragment extends StandardListView<EmailAttachmentModel> {

    @Autowired
    protected DialogWindows dialogWindows;

    @ViewComponent
    protected DataContext dataContext;

    @ViewComponent
    protected CollectionContainer<EmailAttachmentModel> emailAttachmentsDc;

    @ViewComponent
    protected DataGrid<EmailAttachmentModel> emailAttachmentsTable;

    @ViewComponent
    private JmixButton createButton;

    @ViewComponent
    private JmixButton editButton;

    @ViewComponent
    private JmixButton removeButton;

    /**
     * Besides filling the container, strips the caption text from the create, edit and remove
     * buttons.
     */
    public void setParentData(List<EmailAttachmentModel> emailAttachmentModels) {
        emailAttachmentsDc.setItems(emailAttachmentModels);
        removeButtonsText();
    }

    private void removeButtonsText() {
        List.of(createButton, editButton, removeButton).forEach(b -> b.setText(null));
    }

    /**
     * The listener receives the container's full current list, not just the changed items, after
     * every change except REFRESH. Because replacing the whole list reports REFRESH, loading data
     * through setParentData is not echoed back. Each call adds one more listener.
     */
    public void addChangeDataContainerListener(Consumer<List<EmailAttachmentModel>> changeListener) {
        emailAttachmentsDc.addCollectionChangeListener(event -> {
            if (!event.getChangeType().equals(CollectionChangeType.REFRESH)) {
                changeListener.accept(emailAttachmentsDc.getItems());
            }
        });
    }

    @Subscribe("emailAttachmentsTable.create")
    public void onEmailAttachmentsTableCreate(final ActionPerformedEvent event) {
        // Opens a new entity bound to the grid. With the parent data context, the dialog's saved
        // changes merge into this view's dataContext, and the new item lands in
        // emailAttachmentsDc, which notifies the change listeners.
        dialogWindows.detail(emailAttachmentsTable)
                .withViewClass(EmailAttachmentEdit.class)
                .newEntity()
                .withParentDataContext(dataContext)
                .open();
    }

    @Subscribe("emailAttachmentsTable.edit")
    public void onEmailAttachmentsTableEdit(final ActionPerformedEvent event) {
        EmailAttachmentModel selected = emailAttachmentsTable.getSingleSelectedItem();

        // With no single selected row, the edit action does nothing.
        if (selected == null) {
            return;
        }

        dialogWindows.detail(emailAttachmentsTable)
                .withViewClass(EmailAttachmentEdit.class)
                .editEntity(selected)
                .withParentDataContext(dataContext)
                .open();
    }
}
