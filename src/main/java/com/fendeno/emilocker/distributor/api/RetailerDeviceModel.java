package com.fendeno.emilocker.distributor.api;

/**
 * One enrolled device; custId is the raw customer id.
 */
public class RetailerDeviceModel {
    private String custId;
    private String model;
    private String addedDate;

    public String getCustId() {
        return custId;
    }

    public String getModel() {
        return model;
    }

    public String getAddedDate() {
        return addedDate;
    }
}
