/*
 * Dialog for editing an e-mail body and its content type. contentTypeField chooses between HTML
 * and plain text, and the handler keeps one of two areas visible: richTextAreaField for HTML and
 * textAreaField otherwise. setContent and getResultContent pick the area by the select's current
 * value, so callers should call setContentType before setContent. Switching type moves or clears
 * content, and the dialog asks before HTML content is thrown away.
 */
package io.jmix.bpmflowui.view.modeler.properties.sendemailtask;

import com.google.common.base.Strings;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Text;

import io.jmix.core.Messages;
import io.jmix.flowui.Dialogs;
import io.jmix.flowui.action.DialogAction;
import io.jmix.flowui.component.combobox.JmixComboBox;
import io.jmix.flowui.component.select.JmixSelect;
import io.jmix.flowui.component.textarea.JmixTextArea;
import io.jmix.flowui.kit.action.ActionPerformedEvent;
import io.jmix.flowui.kit.component.ComponentUtils;
import io.jmix.flowui.view.DialogMode;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardOutcome;
import io.jmix.flowui.view.StandardView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@ViewController("bpm_EmailContentEdit")
@ViewDescriptor("email-content-edit.xml")
@EditedEntityContainer("emailAttachmentDc")
@DialogMode(width = "50em", height = "37.5em")
public class EmailContentEdit extends StandardView {

    /**
     * These full MIME strings are the select's stored values and what getContentType returns; any
     * value other than the HTML one is handled as plain text.
     */
    protected static final String HTML_CONTENT_TYPE = "text/html; charset=UTF-8";
    protected static final String TEXT_CONTENT_TYPE = "text/plain; charset=UTF-8";

    @Autowired
    protected Messages messages;

    @Autowired
    protected Dialogs dialogs;

    @ViewComponent
    protected JmixSelect<String> contentTypeField;

    @ViewComponent
    protected JmixTextArea richTextAreaField;

    @ViewComponent
    protected JmixTextArea textAreaField;

    @Subscribe
    public void onInit(View.InitEvent event) {
        // Map keys become the stored values and map values the localized labels shown in the
        // select.
        Map<String, String> contentTypeOptionsMap = Map.of(
                HTML_CONTENT_TYPE, messages.getMessage(EmailContentEdit.class, "htmlContentType"),
                TEXT_CONTENT_TYPE, messages.getMessage(EmailContentEdit.class, "textContentType")
        );

        ComponentUtils.setItemsMap(contentTypeField, contentTypeOptionsMap);
    }

    /**
     * A null or empty type defaults to HTML. Setting the value fires the change handler below,
     * which shows the matching area.
     */
    public void setContentType(String contentType) {
        if (Strings.isNullOrEmpty(contentType)) {
            contentTypeField.setValue(HTML_CONTENT_TYPE);
        } else {
            contentTypeField.setValue(contentType);
        }
    }

    public String getContentType() {
        return contentTypeField.getValue();
    }

    /**
     * If called while the select is still empty, the value goes to the plain-text area, since only
     * the HTML value selects the rich area.
     */
    public void setContent(String value) {
        if (HTML_CONTENT_TYPE.equals(contentTypeField.getValue())) {
            richTextAreaField.setValue(value);
        } else {
            textAreaField.setValue(value);
        }
    }

    public String getResultContent() {
        if (HTML_CONTENT_TYPE.equals(contentTypeField.getValue())) {
            return richTextAreaField.getValue();
        } else {
            return textAreaField.getValue();
        }
    }

    /**
     * When leaving HTML with rich text present, the dialog asks first. Yes clears the rich area
     * and shows the plain one, so the HTML is dropped rather than converted. No sets the select
     * back to HTML, which re-enters this handler with old plain and new HTML. That takes the
     * second branch and keeps the rich content, because an empty plain area is not copied. Until
     * the user answers, the select shows the new type while the rich area stays visible.
     */
    @Subscribe("contentTypeField")
    public void onContentTypeFieldComponentValueChange(AbstractField.ComponentValueChangeEvent<JmixComboBox<String>, String> event) {
        String previousValue = event.getOldValue();
        String currentValue = event.getValue();

        if (HTML_CONTENT_TYPE.equals(previousValue)
                && !Strings.isNullOrEmpty(richTextAreaField.getValue())) {
            dialogs.createOptionDialog()
                    .withHeader(messages.getMessage(EmailContentEdit.class, "contentTypeChanged"))
                    .withContent(new Text(messages.getMessage(EmailContentEdit.class, "contentClearedMessage")))
                    .withActions(
                            new DialogAction(DialogAction.Type.YES).withHandler(e -> {
                                richTextAreaField.clear();
                                richTextAreaField.setVisible(false);
                                textAreaField.setVisible(true);
                            }),
                            new DialogAction(DialogAction.Type.NO).withHandler(e -> {
                                        contentTypeField.setValue(previousValue);
                                    }
                            )
                    )
                    .open();
        } else if (HTML_CONTENT_TYPE.equals(currentValue)) {
            // Switching to HTML carries plain text over. For example, "Hello" typed as plain text
            // becomes the rich area's value. The plain area is cleared so only one area holds
            // content.
            String textValue = textAreaField.getValue();

            textAreaField.clear();
            textAreaField.setVisible(false);
            richTextAreaField.setVisible(true);

            if (!Strings.isNullOrEmpty(textValue)) {
                richTextAreaField.setValue(textValue);
            }
        } else {
            // Covers every other change, such as leaving HTML with an empty rich area or first
            // setting plain text. Each ends with the plain area shown and the rich area empty.
            richTextAreaField.clear();

            textAreaField.setVisible(true);
            richTextAreaField.setVisible(false);
        }
    }

    @Subscribe("saveAction")
    protected void saveActionPerformed(ActionPerformedEvent event) {
        close(StandardOutcome.SAVE);
    }
}
