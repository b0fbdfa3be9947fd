package com.fendeno.emilocker.distributor.activity;

import android.app.Dialog;
import android.widget.EditText;

import com.fendeno.emilocker.distributor.api.RegisterDistributorModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the reply to the add or edit retailer request.
 */
class MyRetailersActivity$SaveRetailerCallback implements Callback {
    final MyRetailersActivity activity;
    final Dialog dialog;
    final boolean isAdd;
    final EditText firstNameInput;
    final EditText lastNameInput;

    MyRetailersActivity$SaveRetailerCallback(MyRetailersActivity activity, Dialog dialog, boolean isAdd, EditText firstNameInput, EditText lastNameInput) {
        this.activity = activity;
        this.dialog = dialog;
        this.isAdd = isAdd;
        this.firstNameInput = firstNameInput;
        this.lastNameInput = lastNameInput;
    }

    public void onFailure(Call call, Throwable t) {
        this.activity.showToast("Network error");
    }

    public void onResponse(Call call, Response response) {
        RegisterDistributorModel result = (RegisterDistributorModel) response.body();
        // Success means a body whose code is null or "200".
        boolean ok = result != null && (result.getCode() == null || "200".equals(result.getCode()));
        // Closes the form on any HTTP reply. On a network failure the form stays open with its
        // inputs for another try.
        this.dialog.dismiss();
        // A successful add shows the confirmation, whose dismissal reloads the list. Edits and
        // failed adds toast the server message and reload right away.
        if (this.isAdd && ok) {
            this.activity.showRetailerAdded((this.firstNameInput.getText().toString().trim() + " " + this.lastNameInput.getText().toString().trim()).trim());
        } else {
            if (result != null) {
                this.activity.showToast(result.getMessage());
            }
            this.activity.loadRetailers();
        }
    }
}
