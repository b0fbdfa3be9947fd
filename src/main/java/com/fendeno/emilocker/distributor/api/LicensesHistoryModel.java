package com.fendeno.emilocker.distributor.api;

import java.util.List;

/**
 * The distributor's key transfers for the asked date range.
 */
public class LicensesHistoryModel {
    private List<KeyTransferModel> history;

    public List<KeyTransferModel> getHistory() {
        return history;
    }
}
