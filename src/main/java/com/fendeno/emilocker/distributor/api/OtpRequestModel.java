package com.fendeno.emilocker.distributor.api;

/**
 * Reply of an OTP request; ttl is the code's lifetime in seconds.
 */
public class OtpRequestModel {
    private boolean ok;
    private int code;
    private int ttl;
    private String message;

    public boolean isOk() {
        return ok;
    }

    public int getCode() {
        return code;
    }

    public int getTtl() {
        return ttl;
    }

    public String getMessage() {
        return message;
    }
}
