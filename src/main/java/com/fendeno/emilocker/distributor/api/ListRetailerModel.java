package com.fendeno.emilocker.distributor.api;

/**
 * One retailer row; key counts and status are text, status "1" is active.
 */
public class ListRetailerModel {
    private String id;
    private String shopName;
    private String firstName;
    private String lastName;
    private String mobile;
    private String email;
    private String address;
    private String pincode;
    private String cityName;
    private String stateName;
    private String gstNo;
    private String addedDate;
    private String loginKey;
    private String usedKey;
    private String loginKeyIphone;
    private String loginKeyTv;
    private String status;

    public String getId() {
        return id;
    }

    public String getShopName() {
        return shopName;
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

    public String getPincode() {
        return pincode;
    }

    public String getCityName() {
        return cityName;
    }

    public String getStateName() {
        return stateName;
    }

    public String getGstNo() {
        return gstNo;
    }

    public String getAddedDate() {
        return addedDate;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public String getUsedKey() {
        return usedKey;
    }

    public String getLoginKeyIphone() {
        return loginKeyIphone;
    }

    public String getLoginKeyTv() {
        return loginKeyTv;
    }

    public String getStatus() {
        return status;
    }
}
