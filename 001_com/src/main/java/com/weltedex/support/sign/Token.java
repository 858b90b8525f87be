/*
 * Holds the token information of the slot where a certificate was found, filled in field by field
 * through setters; of its seven fields only the label can be read back.
 */
package com.weltedex.support.sign;

/**
 * The token information (CK_TOKEN_INFO) of the slot a certificate was found in.
 */
public class Token {

    private String firmwareVersion;
    private String flag;
    private String hardwareVersion;
    private String label;
    private String manufacturerID;
    private String model;
    private String serialNumber;

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * Example trims the label before printing it.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public void setManufacturerID(String manufacturerID) {
        this.manufacturerID = manufacturerID;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getLabel() {
        return label;
    }
}
