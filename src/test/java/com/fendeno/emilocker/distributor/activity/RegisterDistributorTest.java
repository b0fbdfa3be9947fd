/*
 * Checks the distributor sign-up screen: the state and district spinners, the order of the field
 * checks, refusals sent back by the server, the delayed move to login after success, and the help
 * and login links. filled builds the screen and fills every field, so each test changes only the
 * inputs it exercises. Field-level failures are read from EditText errors, and other failures from
 * the message view of the latest dialog. The tests read and drive the activity's own fields (cid,
 * sid, the spinners and buttons) directly.
 */
package com.fendeno.emilocker.distributor.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.fendeno.emilocker.distributor.R;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class RegisterDistributorTest extends AppTest {

    /**
     * Reads the message text of the most recent dialog; the result is null when that dialog has no
     * view with this id.
     */
    private static String message() {
        TextView t = ShadowDialog.getLatestDialog().findViewById(R.id.melssage_txt);
        return t == null ? null : t.getText().toString();
    }

    /**
     * The form filled in for a new distributor: Gujarat / Surat chosen first, then Rajasthan
     * chosen, keeping the Udaipur that the district spinner shows in Surat's place.
     */
    private static RegisterDistributor filled(String mobile, boolean terms) {
        RegisterDistributor a = Robolectric.buildActivity(RegisterDistributor.class).setup().get();
        // Waiting until cid is 101 keeps the selections below from running before the spinners are
        // filled.
        await(() -> a.cid == 101);
        // Picks position 1 of the first district list and then switches the state, so the district
        // list is replaced underneath that selection.
        a.city_spinner.setSelection(1);
        idle();
        a.state_spinner.setSelection(2);
        // Position 1 stays selected in the new two-entry list, which has Jaipur at 0; the later
        // assertions expect that entry to have id 302.
        await(() -> a.city_spinner.getAdapter().getCount() == 2 && "Jaipur".equals(a.city_spinner.getAdapter().getItem(0)));
        type(a, R.id.name_edtxt, "Vikram Rao");
        type(a, R.id.business_name_edtxt, "Rao Traders");
        type(a, R.id.emailedtxt, "vikram@example.com");
        type(a, R.id.phone_edtxt, mobile);
        type(a, R.id.address_edtxt, "7 MG Road");
        type(a, R.id.pin_code_edittxt, "411001");
        type(a, R.id.edtxt_password, "Strong@1");
        type(a, R.id.confirm_password, "Strong@1");
        a.termscheckbox.setChecked(terms);
        return a;
    }

    @Test
    public void registrationSucceedsAndOpensLoginAfterThreeSeconds() {
        RegisterDistributor a = filled("9012345678", true);
        // The expected ids after filled are state 3 and district 302.
        assertEquals(3, a.sid);
        assertEquals(302, a.cid);
        a.btnSubmit.performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Registration successful") != null);
        // Nothing starts while the success dialog is showing. The move to LoginActivity comes only
        // after the main looper is advanced by three seconds, and the screen finishes then.
        assertNull(shadowOf(a).getNextStartedActivity());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void fieldsAreCheckedInOrderAndServerRefusalsShown() {
        // Fills a first screen with the box ticked only to set up the check below; this screen is
        // never submitted.
        filled("9012345678", true);
        // A later screen does not inherit the earlier screen's ticked box.
        RegisterDistributor a = filled("9876543210", false);
        a.btnSubmit.performClick();
        assertEquals(a.getString(R.string.checkbox_alert), message());
        Dialog alert = ShadowDialog.getLatestDialog();
        idle();
        // After layout, the message view must be more than twice as wide as the OK button.
        assertTrue(alert.findViewById(R.id.melssage_txt).getWidth() > 2 * alert.findViewById(R.id.btn_ok).getWidth());
        a.termscheckbox.setChecked(true);

        type(a, R.id.emailedtxt, "not-an-email");
        type(a, R.id.phone_edtxt, "123");
        // Both email and phone are invalid here, but only the email gets an error: the checks stop
        // at the first failing field, and email comes before phone.
        a.btnSubmit.performClick();
        assertEquals(a.getString(R.string.valid_mail), a.edtEmail.getError().toString());
        assertNull(a.edtPhone.getError());
        type(a, R.id.emailedtxt, "vikram@example.com");
        a.btnSubmit.performClick();
        assertEquals(a.getString(R.string.valid_no), a.edtPhone.getError().toString());
        type(a, R.id.phone_edtxt, "9876543210");
        type(a, R.id.confirm_password, "Other@1");
        a.btnSubmit.performClick();
        // Unequal password and confirmation are reported in a dialog, not as a field error.
        assertEquals(a.getString(R.string.password_validation), message());
        type(a, R.id.edtxt_password, "weakpass");
        type(a, R.id.confirm_password, "weakpass");
        a.btnSubmit.performClick();
        // Matching but weak passwords give weak_pass; Strong@1 passes, so the next submit reaches
        // the server.
        assertEquals(a.getString(R.string.weak_pass), message());

        type(a, R.id.edtxt_password, "Strong@1");
        type(a, R.id.confirm_password, "Strong@1");
        a.btnSubmit.performClick();
        await(() -> "This mobile number is already registered".equals(message()));
        type(a, R.id.phone_edtxt, "9012345678");
        type(a, R.id.emailedtxt, "asha@example.com");
        a.btnSubmit.performClick();
        await(() -> "This email is already registered".equals(message()));
    }

    @Test
    public void helpAndLoginLinks() {
        RegisterDistributor a = Robolectric.buildActivity(RegisterDistributor.class).setup().get();
        // The screen must set up an action bar, and the help dialog must close when its close
        // button is clicked.
        assertNotNull(a.getSupportActionBar());
        a.txtHelp.performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.close_btn).performClick();
        assertFalse(help.isShowing());
        // The login link starts LoginActivity and finishes this screen.
        a.TxtLogin.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
