package com.fendeno.emilocker.distributor.api;

import java.util.List;

/**
 * Devices enrolled under one retailer.
 */
public class RetailerDevicesModel {
    private int code;
    private String message;
    private List<RetailerDeviceModel> devices;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<RetailerDeviceModel> getDevices() {
        return devices;
    }
}
