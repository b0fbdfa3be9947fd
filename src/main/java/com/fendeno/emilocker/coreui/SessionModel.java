package com.fendeno.emilocker.coreui;

/**
 * One login session; current marks the asking device.
 */
public class SessionModel {
    private int id;
    private String deviceLabel;
    private String createdAt;
    private boolean current;

    public int getId() {
        return id;
    }

    public String getDeviceLabel() {
        return deviceLabel;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isCurrent() {
        return current;
    }
}
