/*
 * Detail view for a single EmailAttachmentModel edited through emailAttachmentDc. At init it gives
 * the expression field and the attachment-name field each a suffix button that toggles that
 * field's tooltip. It also turns off the notification a standard detail view shows after saving.
 */
package io.jmix.bpmflowui.view.modeler.properties.sendemailtask;

import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;

import io.jmix.bpm.entity.EmailAttachmentModel;
import io.jmix.flowui.UiComponents;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.kit.component.button.JmixButton;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import org.springframework.beans.factory.annotation.Autowired;

@ViewController("bpm_EmailAttachmentEdit")
@ViewDescriptor("email-attachment-edit.xml")
@EditedEntityContainer("emailAttachmentDc")
public class EmailAttachmentEdit extends StandardDetailView<EmailAttachmentModel> {

    @Autowired
    protected UiComponents uiComponents;

    @ViewComponent
    protected TypedTextField<String> expressionField;

    @ViewComponent
    protected TypedTextField<String> attachmentNameField;

    @Subscribe
    protected void onInit(View.InitEvent event) {
        initFieldHelpers();
        // With the save notification off, saving this dialog shows no message of its own.
        setShowSaveNotification(false);
    }

    /**
     * Each field gets its own button because each click listener closes over its own field, so a
     * button toggles only that field's tooltip.
     */
    protected void initFieldHelpers() {
        addHelperButton(expressionField);
        addHelperButton(attachmentNameField);
    }

    /**
     * Gives the field a question-mark suffix button that opens and closes the field's tooltip.
     */
    protected void addHelperButton(TypedTextField<String> field) {
        JmixButton helperButton = uiComponents.create(JmixButton.class);
        helperButton.setIcon(VaadinIcon.QUESTION_CIRCLE.create());
        helperButton.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_TERTIARY_INLINE);
        helperButton.addClickListener(event ->
                field.getTooltip().setOpened(!field.getTooltip().isOpened()));

        field.setSuffixComponent(helperButton);
    }
}
