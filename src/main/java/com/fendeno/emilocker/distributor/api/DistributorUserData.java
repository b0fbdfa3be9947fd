package com.fendeno.emilocker.distributor.api;

/**
 * One distributor account as the login calls return it.
 */
public class DistributorUserData {
    private String id;
    private String firstName;
    private String lastName;
    private String mobile;
    private String email;
    private String address;
    private String loginToken;
    private String login_key;
    private String profile_image;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public String getLogin_key() {
        return login_key;
    }

    public String getProfile_image() {
        return profile_image;
    }
}
