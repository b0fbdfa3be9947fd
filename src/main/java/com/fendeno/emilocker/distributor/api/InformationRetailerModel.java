package com.fendeno.emilocker.distributor.api;

import java.util.List;

/**
 * The distributor's retailers.
 */
public class InformationRetailerModel {
    private List<ListRetailerModel> retailer;

    public List<ListRetailerModel> getRetailer() {
        return retailer;
    }
}
