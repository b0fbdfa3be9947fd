package com.fendeno.emilocker.coreui;

import java.util.List;

/**
 * The distributor's logged-in devices.
 */
public class SessionListModel {
    private int code;
    private List<SessionModel> devices;

    public int getCode() {
        return code;
    }

    public List<SessionModel> getDevices() {
        return devices;
    }
}
