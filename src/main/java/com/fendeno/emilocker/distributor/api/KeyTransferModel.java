package com.fendeno.emilocker.distributor.api;

/**
 * One key transfer to a retailer.
 */
public class KeyTransferModel {
    private String date;
    private String retailerName;
    private String keys;
    private String price;

    public String getDate() {
        return date;
    }

    public String getRetailerName() {
        return retailerName;
    }

    public String getKeys() {
        return keys;
    }

    public String getPrice() {
        return price;
    }
}
