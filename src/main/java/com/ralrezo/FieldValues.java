/*
 * Bundles six independent text values as a plain mutable holder: each private field has one final
 * getter and setter pair that stores or returns the reference as is, with no validation or
 * defaults.
 */
package com.ralrezo;

/**
 * Agrupa seis valores de texto.
 */
public final class FieldValues {
    /**
     * None of the fields is initialized, so each getter returns null until its setter runs, and
     * setters accept null or empty strings unchanged.
     */
    private String customerCode;
    private String contactName;
    private String courierName;
    private String softwareVersion;
    private String optionsVersion;
    private String customOptionsVersion;

    public final String getCustomerCode() {
        return customerCode;
    }

    public final void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public final String getContactName() {
        return contactName;
    }

    public final void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public final String getCourierName() {
        return courierName;
    }

    public final void setCourierName(String courierName) {
        this.courierName = courierName;
    }

    public final String getSoftwareVersion() {
        return softwareVersion;
    }

    public final void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public final String getOptionsVersion() {
        return optionsVersion;
    }

    public final void setOptionsVersion(String optionsVersion) {
        this.optionsVersion = optionsVersion;
    }

    public final String getCustomOptionsVersion() {
        return customOptionsVersion;
    }

    /**
     * Like the other setters, this replaces only its own field, so the six values can be set in
     * any order.
     */
    public final void setCustomOptionsVersion(String customOptionsVersion) {
        this.customOptionsVersion = customOptionsVersion;
    }
}
