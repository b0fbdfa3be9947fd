package com.fendeno.emilocker.distributor.api;

/**
 * Code and message reply shared by registration and the retailer changes; the code is text, e.g. "200".
 */
public class RegisterDistributorModel {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
