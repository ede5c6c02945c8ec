/*
 * Lets the user edit a list of e-mail recipients held in addressesDc. A caller loads the list with
 * setAddresses, and the user adds candidates from addressField through the field's value-change
 * event or the add button. Both paths go through addAddress, which validates the text, appends a
 * new EmailAddressModel and clears the field. The caller reads the result back as one comma-joined
 * string from getCurrentAddresses. A question-mark button inside the field toggles its tooltip,
 * and the save action closes the view with the SAVE outcome.
 */
package io.jmix.bpmflowui.view.modeler.properties.sendemailtask;

import com.google.common.base.Strings;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;

import io.jmix.bpmflowui.model.EmailAddressModel;
import io.jmix.core.Messages;
import io.jmix.core.Metadata;
import io.jmix.flowui.Notifications;
import io.jmix.flowui.UiComponents;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.kit.action.ActionPerformedEvent;
import io.jmix.flowui.kit.component.button.JmixButton;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardOutcome;
import io.jmix.flowui.view.StandardView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import jakarta.validation.Validator;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@ViewController("bpm_EmailAddressEdit")
@ViewDescriptor("email-address-edit.xml")
@EditedEntityContainer("addressesDc")
public class EmailAddressEdit extends StandardView {

    @Autowired
    protected Metadata metadata;

    @Autowired
    protected Notifications notifications;

    @Autowired
    protected Messages messages;

    @Autowired
    protected Validator validator;

    @Autowired
    protected UiComponents uiComponents;

    @ViewComponent
    protected CollectionContainer<EmailAddressModel> addressesDc;

    @ViewComponent
    protected TypedTextField<String> addressField;

    @Subscribe
    protected void onInit(View.InitEvent event) {
        initAddressHelper();
    }

    /**
     * The button only opens and closes the tooltip already attached to addressField; nothing here
     * sets tooltip text.
     */
    protected void initAddressHelper() {
        JmixButton addressHelperButton = uiComponents.create(JmixButton.class);
        addressHelperButton.setIcon(VaadinIcon.QUESTION_CIRCLE.create());
        addressHelperButton.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_TERTIARY_INLINE);
        // Each click flips the tooltip between open and closed.
        addressHelperButton.addClickListener(event ->
                addressField.getTooltip().setOpened(!addressField.getTooltip().isOpened()));

        // As a suffix component the button sits inside the field's right edge rather than beside
        // it.
        addressField.setSuffixComponent(addressHelperButton);
    }

    /**
     * Replaces the container's whole item list; later additions go into this container's mutable
     * items, so the given list is the one the user extends.
     */
    public void setAddresses(List<EmailAddressModel> emailAddressModels) {
        addressesDc.setItems(emailAddressModels);
    }

    /**
     * Joins the addresses in container order with commas and no spaces: items "a" and "b" give
     * "a,b", and an empty container gives an empty string.
     */
    public String getCurrentAddresses() {
        return addressesDc.getItems().stream()
                .map(EmailAddressModel::getAddress)
                .collect(Collectors.joining(","));
    }

    @Subscribe("addressField")
    public void onAddressFieldComponentValueChange(AbstractField.ComponentValueChangeEvent<TextField, String> event) {
        /*
          Updates collection with listener `ComponentValueChangeEvent` for `TextField`.
          `enter` ctrl key, or clicking on the field outside the boundary will match the handler
         */
        addAddress(event.getValue());
    }

    @Subscribe("addressAddBtnId")
    public void onAddressAddBtnIdClick(ClickEvent<Button> event) {
        addAddress(addressField.getValue());
    }

    /**
     * A null or empty candidate is ignored, which also turns the change event fired when the field
     * is cleared below into a no-op. Duplicates are not checked, so adding the same text twice
     * gives two items.
     */
    protected void addAddress(String addressCandidate) {
        if (!Strings.isNullOrEmpty(addressCandidate)) {
            boolean isValidAddress = validateAddress(addressCandidate);
            if (!isValidAddress) {
                // The candidate fills the message's format placeholder; returning here leaves the
                // text in the field so the user can correct it.
                notifications.create(String.format(messages.getMessage("validation.invalidEmail"), addressCandidate))
                        .withType(Notifications.Type.ERROR)
                        .show();
                return;
            }

            EmailAddressModel addressModel = metadata.create(EmailAddressModel.class);
            addressModel.setAddress(addressCandidate);
            // Appending through the mutable item list updates the container and any component
            // bound to it.
            addressesDc.getMutableItems().add(addressModel);
            // Clearing only after a successful add keeps the field ready for the next address.
            addressField.clear();
        }
    }

    /**
     * Both checks always run. A value passes if validating it against the constraints on
     * EmailValidationPojo's email property yields no violations, or if it is wrapped as ${...}.
     * For example, "${x}" passes on the second test alone.
     */
    protected boolean validateAddress(String addressCandidate) {
        boolean isValidEmail = validator.validateValue(EmailValidationPojo.class,
                "email", addressCandidate).isEmpty();
        boolean isValidExpression = addressCandidate.startsWith("${") && addressCandidate.endsWith("}");
        return isValidEmail || isValidExpression;
    }

    @Subscribe("saveAction")
    protected void saveActionPerformed(ActionPerformedEvent event) {
        close(StandardOutcome.SAVE);
    }
}
