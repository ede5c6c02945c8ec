package io.jmix.bpmflowui.model;

/**
 * Holds one address as plain text; no format check is done here.
 */
public class EmailAddressModel {

    protected String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
