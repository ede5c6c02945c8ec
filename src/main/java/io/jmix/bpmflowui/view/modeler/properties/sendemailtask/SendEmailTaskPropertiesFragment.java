/*
 * Property panel for a send-email task in the BPMN modeler. It reads the task's named
 * flowable:Field entries (to, cc, bcc, from, subject, content, contentType, sendAsync,
 * attachments) into form controls and writes them back. On BeforeShow it does four things: it puts
 * the edited model into sendEmailTaskDc, parses the attachments JSON into emailAttachmentsDc,
 * embeds the execution-listener and attachment fragments, and fills each control before
 * registering its change listener. Any edit to a control, a change to the attachment collection,
 * or a change reported by the attachment fragment calls updateFieldsInModeler. That method deletes
 * the element's flowable:Field entries and re-adds one for each value that is set. Pencil buttons
 * open dialog editors for address lists and the email body; on SAVE these dialogs write into the
 * model item, not into the text controls.
 */
package io.jmix.bpmflowui.view.modeler.properties.sendemailtask;

import com.google.common.base.Strings;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;

import io.jmix.bpm.entity.EmailAttachmentModel;
import io.jmix.bpm.scanner.ClassPathScanner;
import io.jmix.bpm.service.SendEmailService;
import io.jmix.bpm.util.EmailAttachmentSerialization;
import io.jmix.bpmflowui.model.EmailAddressModel;
import io.jmix.bpmflowui.model.FieldModel;
import io.jmix.bpmflowui.model.SendEmailTaskModel;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateExtensionElementCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.RemoveExtensionElementsCmd;
import io.jmix.bpmflowui.util.ModelerPropsPanelUiHelper;
import io.jmix.bpmflowui.view.modeler.impl.FragmentCreator;
import io.jmix.bpmflowui.view.modeler.properties.AbstractElementPropertiesComponent;
import io.jmix.bpmflowui.view.modeler.properties.executionlistener.ExecutionListenersFragment;
import io.jmix.core.Messages;
import io.jmix.core.Metadata;
import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.Notifications;
import io.jmix.flowui.UiComponents;
import io.jmix.flowui.component.checkbox.JmixCheckbox;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.kit.component.button.JmixButton;
import io.jmix.flowui.model.CollectionChangeType;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.model.CollectionPropertyContainer;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.DialogWindow;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardOutcome;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import jakarta.validation.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Bound to its XML descriptor. The edited SendEmailTaskModel comes from getEditedEntity, and the
 * modeler that receives every extension-element command comes from the superclass.
 */
@ViewController("bpm_SendEmailTaskPropertiesFragment")
@ViewDescriptor("send-email-task-properties-fragment.xml")
@EditedEntityContainer("emailAttachmentDc")
public class SendEmailTaskPropertiesFragment extends AbstractElementPropertiesComponent<SendEmailTaskModel> {

    /**
     * Used only to look up beans of type SendEmailService, to warn when none exist.
     */
    @Autowired
    protected ClassPathScanner classPathScanner;
    @Autowired
    protected ModelerPropsPanelUiHelper modelerPropsPanelUiHelper;
    @Autowired
    protected DialogWindows dialogWindows;
    @Autowired
    protected Messages messages;
    @Autowired
    protected Metadata metadata;
    @Autowired
    protected Notifications notifications;
    @Autowired
    protected Validator validator;
    @Autowired
    protected FragmentCreator fragmentCreator;
    @Autowired
    protected UiComponents uiComponents;

    /**
     * Holds the edited task model. Every init method and updateFieldsInModeler reads it through
     * getItem, so the item must be set before any of them runs.
     */
    @ViewComponent
    protected InstanceContainer<SendEmailTaskModel> sendEmailTaskDc;
    /**
     * Holds the attachments parsed from the "attachments" field JSON. Its whole content is
     * serialized back to JSON on each modeler update.
     */
    @ViewComponent
    protected CollectionPropertyContainer<EmailAttachmentModel> emailAttachmentsDc;
    @ViewComponent
    protected JmixCheckbox sendAsyncCheckBox;
    /**
     * Each text control mirrors the flowable:Field of the same name. updateFieldsInModeler reads
     * the controls' current values, so whatever a control shows at that moment is what gets
     * written.
     */
    @ViewComponent
    protected TypedTextField<String> toField;
    @ViewComponent
    protected TypedTextField<String> ccField;
    @ViewComponent
    protected TypedTextField<String> bccField;
    @ViewComponent
    protected TypedTextField<String> subjectField;
    @ViewComponent
    protected TypedTextField<String> fromField;
    @ViewComponent
    protected TypedTextField<String> contentField;
    /**
     * Empty holders; initFragments adds the two child fragments into them.
     */
    @ViewComponent
    protected Div executionListenersFragmentContainer;
    @ViewComponent
    protected Div emailAttachmentFragmentContainer;

    @Subscribe
    protected void onModelElementSet(final View.BeforeShowEvent beforeShowEvent) {
        SendEmailTaskModel sendEmailTaskModel = getEditedEntity();

        // This only shows a notification; initialization continues even when no sender bean
        // exists.
        checkEmailAddonInstalled();

        sendEmailTaskDc.setItem(sendEmailTaskModel);
        initAttachmentsTable(sendEmailTaskModel);
        initFragments();

        initToField();
        initCcField();
        initBccField();
        initFromField();
        initSubjectField();
        initContentField();
        // contentType has no control of its own. It is copied onto the item because
        // updateFieldsInModeler reads it from there, so an existing value survives the next
        // rewrite.
        initContentType();
        initSendAsyncCheckbox();
    }

    protected void initFragments() {
        SendEmailTaskModel sendEmailTaskModel = getEditedEntity();

        // The execution-listener fragment edits listeners of this same element through the shared
        // modeler.
        ExecutionListenersFragment executionListenersFragment = fragmentCreator.createList(ExecutionListenersFragment.class);
        executionListenersFragment.setModeler(modeler);
        executionListenersFragment.setParentModelElement(sendEmailTaskModel);
        executionListenersFragmentContainer.add(executionListenersFragment);

        EmailAttachmentFragment emailAttachmentFragment = fragmentCreator.createList(EmailAttachmentFragment.class);
        emailAttachmentFragment.setParentData(sendEmailTaskModel.getAttachments());
        // The fragment reports a replacement attachment list. updateFieldsInModeler is called
        // directly after setItems, so the new JSON reaches the modeler whatever change type the
        // container reports.
        emailAttachmentFragment.addChangeDataContainerListener(e -> {
            emailAttachmentsDc.setItems(e);
            updateFieldsInModeler();
        });
        emailAttachmentFragmentContainer.add(emailAttachmentFragment);
    }

    protected void checkEmailAddonInstalled() {
        // isEmpty treats a null and an empty result alike, so both lead to the error notification.
        if (CollectionUtils.isEmpty(classPathScanner.getBeanNamesForType(SendEmailService.class))) {
            notifications.create(messages.getMessage(SendEmailTaskPropertiesFragment.class,
                            "emailAddonIsNotInstalledError"))
                    .withType(Notifications.Type.ERROR)
                    .show();
        }
    }

    protected void initToField() {
        toField.setValue(sendEmailTaskDc.getItem().getFieldModels().stream()
                .filter(f -> "to".equals(f.getName()))
                .findFirst()
                .map(FieldModel::getString)
                .orElse(""));
        toField.setSuffixComponent(createSuffixButton(this::onEditToBtnClick));
        // Added after setValue, so the initial value does not trigger a rewrite; each later edit
        // rewrites every field, not only "to".
        toField.addValueChangeListener(textFieldValueChange -> updateFieldsInModeler());
    }

    /**
     * Same lookup, suffix button and listener order as the "to" control, for the "cc" field.
     */
    protected void initCcField() {
        ccField.setValue(sendEmailTaskDc.getItem().getFieldModels().stream()
                .filter(f -> "cc".equals(f.getName()))
                .findFirst()
                .map(FieldModel::getString)
                .orElse(""));
        ccField.setSuffixComponent(createSuffixButton(this::onEditCcBtnClick));
        ccField.addValueChangeListener(textFieldValueChange -> updateFieldsInModeler());
    }

    /**
     * Same pattern for the "bcc" field; its pencil button opens the shared address editor.
     */
    protected void initBccField() {
        bccField.setValue(sendEmailTaskDc.getItem().getFieldModels().stream()
                .filter(f -> "bcc".equals(f.getName()))
                .findFirst()
                .map(FieldModel::getString)
                .orElse(""));
        bccField.setSuffixComponent(createSuffixButton(this::onEditBccBtnClick));
        bccField.addValueChangeListener(textFieldValueChange -> updateFieldsInModeler());
    }

    /**
     * The sender address gets no suffix button and is edited only by typing.
     */
    protected void initFromField() {
        fromField.setValue(sendEmailTaskDc.getItem().getFieldModels().stream()
                .filter(f -> "from".equals(f.getName()))
                .findFirst()
                .map(FieldModel::getString)
                .orElse(""));
        fromField.addValueChangeListener(textFieldValueChange -> updateFieldsInModeler());
    }

    protected void initSubjectField() {
        subjectField.setValue(sendEmailTaskDc.getItem().getFieldModels().stream()
                .filter(f -> "subject".equals(f.getName()))
                .findFirst()
                .map(FieldModel::getString)
                .orElse(""));
        subjectField.addValueChangeListener(textFieldValueChange -> updateFieldsInModeler());
    }

    /**
     * The content control is seeded from the "content" field. Its pencil button opens the body
     * editor, which works on the item's content and content type rather than on this control.
     */
    protected void initContentField() {
        contentField.setValue(sendEmailTaskDc.getItem().getFieldModels().stream()
                .filter(f -> "content".equals(f.getName()))
                .findFirst()
                .map(FieldModel::getString)
                .orElse(""));
        contentField.setSuffixComponent(createSuffixButton(this::onEditEmailBodyBtnClick));
        contentField.addValueChangeListener(textFieldValueChange -> updateFieldsInModeler());
    }

    protected void initContentType() {

        // A missing field gives "", which updateFieldsInModeler skips, so no contentType field is
        // written until the body editor saves a non-empty type.
        String contentType = sendEmailTaskDc.getItem().getFieldModels().stream()
                .filter(f -> "contentType".equals(f.getName()))
                .findFirst()
                .map(FieldModel::getString)
                .orElse("");
        sendEmailTaskDc.getItem().setContentType(contentType);
    }

    protected void initSendAsyncCheckbox() {
        // Defaults to TRUE when the field is absent. Boolean.valueOf yields true only for "true"
        // in any letter case, so a stored "yes" shows unchecked.
        sendAsyncCheckBox.setValue(sendEmailTaskDc.getItem().getFieldModels().stream()
                .filter(f -> "sendAsync".equals(f.getName()))
                .findFirst()
                .map(FieldModel::getString)
                .map(Boolean::valueOf)
                .orElse(Boolean.TRUE));
        // Once filled, the checkbox holds a non-null value, so every later update writes a
        // sendAsync field even if the element had none before.
        sendAsyncCheckBox.addValueChangeListener(checkBoxBooleanComponentValueChangeEvent -> updateFieldsInModeler());
    }

    protected void initAttachmentsTable(SendEmailTaskModel sendEmailTaskModel) {
        // Uses the first "attachments" field, or "" when none exists, as the JSON source for the
        // attachment container.
        String attachmentsValue = sendEmailTaskModel.getFieldModels().stream()
                .filter(f -> "attachments".equals(f.getName()))
                .findFirst()
                .map(FieldModel::getString)
                .orElse("");
        emailAttachmentsDc.setItems(EmailAttachmentSerialization.fromJson(attachmentsValue));
    }

    @Subscribe(id = "sendEmailTaskDc", target = Target.DATA_CONTAINER)
    public void onEmailSendTaskDcItemPropertyChange(final InstanceContainer.ItemPropertyChangeEvent<SendEmailTaskModel> event) {
        // Handles item property changes, such as those the address and body dialogs cause through
        // setTo, setCc, setBcc, setContent and setContentType, by passing them with the modeler to
        // the shared helper.
        modelerPropsPanelUiHelper.handleCommonPropertiesChanged(event, modeler);
    }

    @Subscribe(id = "emailAttachmentsDc", target = Target.DATA_CONTAINER)
    public void onEmailAttachmentsDcCollectionChange(final CollectionContainer.CollectionChangeEvent<EmailAttachmentModel> event) {
        // Only these three change types trigger a rewrite; any other type the container reports is
        // ignored.
        CollectionChangeType changeType = event.getChangeType();
        if (CollectionChangeType.ADD_ITEMS == changeType ||
                CollectionChangeType.SET_ITEM == changeType ||
                CollectionChangeType.REMOVE_ITEMS == changeType) {
            updateFieldsInModeler();
        }
    }

    public void onEditToBtnClick(final ClickEvent<Button> event) {
        // The dialog is seeded from the text the control currently shows, not from the item's
        // stored "to" value.
        DialogWindow<EmailAddressEdit> dialog = generateEmailAddressEditScreen(toField.getValue());
        dialog.addAfterCloseListener(closeEvent -> {
            if (closeEvent.closedWith(StandardOutcome.SAVE)) {
                // Writes to the item, which raises the property change handled above; toField
                // itself is not updated here.
                sendEmailTaskDc.getItem().setTo(dialog.getView().getCurrentAddresses());
            }
        });
        dialog.open();
    }

    public void onEditCcBtnClick(final ClickEvent<Button> event) {
        DialogWindow<EmailAddressEdit> dialog = generateEmailAddressEditScreen(ccField.getValue());
        dialog.addAfterCloseListener(closeEvent -> {
            if (closeEvent.closedWith(StandardOutcome.SAVE)) {
                sendEmailTaskDc.getItem().setCc(dialog.getView().getCurrentAddresses());
            }
        });
        dialog.open();
    }

    public void onEditBccBtnClick(final ClickEvent<Button> event) {
        DialogWindow<EmailAddressEdit> dialog = generateEmailAddressEditScreen(bccField.getValue());
        dialog.addAfterCloseListener(closeEvent -> {
            if (closeEvent.closedWith(StandardOutcome.SAVE)) {
                sendEmailTaskDc.getItem().setBcc(dialog.getView().getCurrentAddresses());
            }
        });
        dialog.open();
    }

    protected DialogWindow<EmailAddressEdit> generateEmailAddressEditScreen(String currentAddressValues) {
        List<EmailAddressModel> addressModels = new ArrayList<>();
        if (!Strings.isNullOrEmpty(currentAddressValues)) {
            String[] currentAddresses = currentAddressValues.split(",");

            for (String currentAddress : currentAddresses) {
                EmailAddressModel emailAddressModel = metadata.create(EmailAddressModel.class);
                emailAddressModel.setAddress(currentAddress);
                addressModels.add(emailAddressModel);
            }
        }

        // Returned unopened so that callers can attach their close listener before calling open.
        DialogWindow<EmailAddressEdit> addressEditor = dialogWindows.view(this, EmailAddressEdit.class)
                .build();
        addressEditor.getView().setAddresses(addressModels);
        return addressEditor;
    }

    public void onEditEmailBodyBtnClick(final ClickEvent<Button> event) {
        // The close listener is attached at build time. On SAVE it copies both content type and
        // content from the dialog onto the item.
        DialogWindow<EmailContentEdit> emailContentEditor = dialogWindows.view(this, EmailContentEdit.class)
                .withAfterCloseListener(afterCloseEvent -> {
                    if (afterCloseEvent.closedWith(StandardOutcome.SAVE)) {
                        sendEmailTaskDc.getItem().setContentType(afterCloseEvent.getView().getContentType());
                        sendEmailTaskDc.getItem().setContent(afterCloseEvent.getView().getResultContent());
                    }
                })
                .build();
        emailContentEditor.open();
        // The view is filled after open, from the item's content and content type, not from the
        // text in contentField.
        EmailContentEdit view = emailContentEditor.getView();
        view.setContentType(sendEmailTaskDc.getItem().getContentType());
        view.setContent(sendEmailTaskDc.getItem().getContent());
    }

    // Replaces all flowable:Field extension elements with the current non-empty values
    protected void updateFieldsInModeler() {
        // Removing first means that a value cleared to empty leaves no stale field behind, because
        // the empty checks below simply skip it.
        modeler.removeExtensionElements(new RemoveExtensionElementsCmd(sendEmailTaskDc.getItem().getBusinessId(), "flowable:Field"));

        if (!Strings.isNullOrEmpty(toField.getValue())) {
            Map<String, Object> fieldProperties = new HashMap<>();
            fieldProperties.put("name", "to");
            fieldProperties.put("string", toField.getValue());
            modeler.createOrUpdateExtensionElement(new CreateOrUpdateExtensionElementCmd(sendEmailTaskDc.getItem().getBusinessId(), "flowable:Field", fieldProperties, true));
        }
        if (!Strings.isNullOrEmpty(ccField.getValue())) {
            Map<String, Object> fieldProperties = new HashMap<>();
            fieldProperties.put("name", "cc");
            fieldProperties.put("string", ccField.getValue());
            modeler.createOrUpdateExtensionElement(new CreateOrUpdateExtensionElementCmd(sendEmailTaskDc.getItem().getBusinessId(), "flowable:Field", fieldProperties, true));
        }
        if (!Strings.isNullOrEmpty(bccField.getValue())) {
            Map<String, Object> fieldProperties = new HashMap<>();
            fieldProperties.put("name", "bcc");
            fieldProperties.put("string", bccField.getValue());
            modeler.createOrUpdateExtensionElement(new CreateOrUpdateExtensionElementCmd(sendEmailTaskDc.getItem().getBusinessId(), "flowable:Field", fieldProperties, true));
        }
        if (!Strings.isNullOrEmpty(subjectField.getValue())) {
            Map<String, Object> fieldProperties = new HashMap<>();
            fieldProperties.put("name", "subject");
            fieldProperties.put("string", subjectField.getValue());
            modeler.createOrUpdateExtensionElement(new CreateOrUpdateExtensionElementCmd(sendEmailTaskDc.getItem().getBusinessId(), "flowable:Field", fieldProperties, true));
        }
        if (!Strings.isNullOrEmpty(fromField.getValue())) {
            Map<String, Object> fieldProperties = new HashMap<>();
            fieldProperties.put("name", "from");
            fieldProperties.put("string", fromField.getValue());
            modeler.createOrUpdateExtensionElement(new CreateOrUpdateExtensionElementCmd(sendEmailTaskDc.getItem().getBusinessId(), "flowable:Field", fieldProperties, true));
        }
        if (!Strings.isNullOrEmpty(contentField.getValue())) {
            Map<String, Object> fieldProperties = new HashMap<>();
            fieldProperties.put("name", "content");
            fieldProperties.put("string", contentField.getValue());
            modeler.createOrUpdateExtensionElement(new CreateOrUpdateExtensionElementCmd(sendEmailTaskDc.getItem().getBusinessId(), "flowable:Field", fieldProperties, true));
        }
        // Content type is taken from the item, since no control displays it.
        if (!Strings.isNullOrEmpty(sendEmailTaskDc.getItem().getContentType())) {
            Map<String, Object> fieldProperties = new HashMap<>();
            fieldProperties.put("name", "contentType");
            fieldProperties.put("string", sendEmailTaskDc.getItem().getContentType());
            modeler.createOrUpdateExtensionElement(new CreateOrUpdateExtensionElementCmd(sendEmailTaskDc.getItem().getBusinessId(), "flowable:Field", fieldProperties, true));
        }
        // The Boolean is stored as its text, "true" or "false", matching what
        // initSendAsyncCheckbox parses back.
        if (sendAsyncCheckBox.getValue() != null) {
            Map<String, Object> fieldProperties = new HashMap<>();
            fieldProperties.put("name", "sendAsync");
            fieldProperties.put("string", sendAsyncCheckBox.getValue().toString());
            modeler.createOrUpdateExtensionElement(new CreateOrUpdateExtensionElementCmd(sendEmailTaskDc.getItem().getBusinessId(), "flowable:Field", fieldProperties, true));
        }

        // With no attachments, no "attachments" field is written, so removing the last attachment
        // drops the field entirely.
        if (CollectionUtils.isNotEmpty(emailAttachmentsDc.getItems())) {
            Map<String, Object> fieldProperties = new HashMap<>();
            List<EmailAttachmentModel> attachmentModels = emailAttachmentsDc.getItems();
            fieldProperties.put("name", "attachments");
            fieldProperties.put("string", EmailAttachmentSerialization.toJson(attachmentModels));
            modeler.createOrUpdateExtensionElement(new CreateOrUpdateExtensionElementCmd(sendEmailTaskDc.getItem().getBusinessId(), "flowable:Field", fieldProperties, true));
        }
    }

    /**
     * Builds the icon-only pencil button used as the suffix of the to, cc, bcc and content
     * controls. The given listener receives its clicks.
     */
    protected Component createSuffixButton(ComponentEventListener<ClickEvent<Button>> clickListener) {
        JmixButton button = uiComponents.create(JmixButton.class);
        button.setIcon(VaadinIcon.PENCIL.create());
        button.addThemeVariants(ButtonVariant.LUMO_ICON);
        button.addClickListener(clickListener);

        return button;
    }

    @Override
    public Class<SendEmailTaskModel> getInstanceClass() {
        return SendEmailTaskModel.class;
    }
}
