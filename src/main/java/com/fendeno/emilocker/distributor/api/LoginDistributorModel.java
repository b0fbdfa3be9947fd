package com.fendeno.emilocker.distributor.api;

import java.util.List;

/**
 * Reply of the password, OTP and Google logins; isNew marks an account the call has just created.
 */
public class LoginDistributorModel {
    private Integer code;
    private String message;
    private List<DistributorUserData> user;
    private boolean isNew;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<DistributorUserData> getUser() {
        return user;
    }

    public boolean isNew() {
        return isNew;
    }
}
