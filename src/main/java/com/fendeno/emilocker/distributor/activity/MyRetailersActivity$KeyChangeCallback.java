package com.fendeno.emilocker.distributor.activity;

import android.app.Dialog;

import com.fendeno.emilocker.distributor.api.RegisterDistributorModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * On any HTTP reply, shows the server message, closes the key dialog and reloads so balances
 * update. On a network failure the dialog stays open.
 */
class MyRetailersActivity$KeyChangeCallback implements Callback {
    final MyRetailersActivity activity;
    final Dialog dialog;

    MyRetailersActivity$KeyChangeCallback(MyRetailersActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onFailure(Call call, Throwable t) {
        this.activity.showToast("Network error");
    }

    public void onResponse(Call call, Response response) {
        if (response.body() != null) {
            this.activity.showToast(((RegisterDistributorModel) response.body()).getMessage());
        }
        this.dialog.dismiss();
        this.activity.loadRetailers();
    }
}
