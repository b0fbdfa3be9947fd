/*
 * Click handler for the retailer form that holds the form's views and state, captured when it is
 * built. On each click it passes all of them, plus the clicked view, to the static
 * MyRetailersActivity.onSaveRetailerClicked. The listener reads no input itself. Because it keeps
 * the EditText objects rather than their text, the static method sees the form as it stands when
 * the button is tapped.
 */
package listeners;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.fendeno.emilocker.distributor.activity.MyRetailersActivity;
import com.fendeno.emilocker.distributor.api.ListRetailerModel;

/**
 * The retailer form's save button: hands the form's inputs to
 * MyRetailersActivity.onSaveRetailerClicked.
 */
public class SaveRetailerClickListener implements View.OnClickListener {
    private final MyRetailersActivity activity;
    private final EditText firstNameInput;
    private final EditText mobileInput;
    private final boolean isEditing;
    private final EditText passwordInput;
    private final Dialog dialog;
    private final EditText lastNameInput;
    private final ListRetailerModel retailer;
    private final EditText shopInput;
    private final EditText emailInput;
    private final EditText addressInput;
    /**
     * These are the caller's own int arrays, not copies. A value the caller writes into an element
     * after construction is therefore what the click passes on.
     */
    private final int[] cityId;
    private final int[] stateId;

    public SaveRetailerClickListener(MyRetailersActivity activity, EditText firstNameInput, EditText mobileInput, boolean isEditing, EditText passwordInput, Dialog dialog, EditText lastNameInput, ListRetailerModel retailer, EditText shopInput, EditText emailInput, EditText addressInput, int[] cityId, int[] stateId) {
        this.activity = activity;
        this.firstNameInput = firstNameInput;
        this.mobileInput = mobileInput;
        this.isEditing = isEditing;
        this.passwordInput = passwordInput;
        this.dialog = dialog;
        this.lastNameInput = lastNameInput;
        this.retailer = retailer;
        this.shopInput = shopInput;
        this.emailInput = emailInput;
        this.addressInput = addressInput;
        this.cityId = cityId;
        this.stateId = stateId;
    }

    @Override
    public void onClick(View view) {
        // The arguments go in the constructor's order, with the clicked view last. This must stay
        // in step with the static method's parameter list.
        MyRetailersActivity.onSaveRetailerClicked(activity, firstNameInput, mobileInput, isEditing, passwordInput, dialog, lastNameInput, retailer, shopInput, emailInput, addressInput, cityId, stateId, view);
    }
}
