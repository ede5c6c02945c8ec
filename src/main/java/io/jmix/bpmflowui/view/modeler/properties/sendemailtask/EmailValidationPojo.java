package io.jmix.bpmflowui.view.modeler.properties.sendemailtask;

import jakarta.validation.constraints.Email;

/**
 * Holds the email constraint that EmailAddressEdit validates address candidates against.
 */
public class EmailValidationPojo {

    @Email
    protected String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
