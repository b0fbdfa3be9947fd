/*
 * Drives LoginActivity against the stub server through its package-visible views: password login,
 * OTP login, the Google sign-in result, the self-registration setting, the help dialog, the status
 * bar when the API is unreachable, the connectivity broadcast and the brand colour. Each test
 * fills views, taps them, then awaits a dialog header, a toast, a shown section or a started
 * activity. The server helpers lastOtp, setting and distributorKeys read or change the stub's
 * state, and results are checked in the shared preferences that the fragments read.
 */
package com.fendeno.emilocker.distributor.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;

import com.fendeno.emilocker.distributor.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    /**
     * These are the application's default preferences, the same store AccountFragment and
     * DashboardFragment read.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static boolean started(Activity a, Class<?> cls) {
        // peek leaves the intent queued, so repeated checks inside await do not consume it. The
        // result is false when nothing was started or the intent has no component.
        Intent next = shadowOf(a).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName());
    }

    /** Phone and terms filled in, Get OTP tapped, the OTP step shown. */
    private static LoginActivity otpStep(String mobile) {
        LoginActivity a = open();
        type(a, R.id.phoneInput, mobile);
        // Terms are accepted first, so only the phone number decides whether an OTP is requested.
        a.termsCheckBox.setChecked(true);
        a.sendOtpButton.performClick();
        // The OTP section appears only after the server replies, so this waits rather than idling
        // once.
        await(() -> shown(a.otpSection));
        return a;
    }

    @Test
    public void passwordLoginSavesTheSessionAndOpensTheMainScreen() {
        Intent main = login();
        assertEquals(MainScreenActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Asha Mehta", prefs().getString("dis_name", ""));
        // The saved values are exactly what the dashboard and account tabs later show, such as
        // "Key balance: 50".
        assertEquals("50", prefs().getString("dis_license", ""));
        assertEquals("1", prefs().getString("dis_id", ""));
        assertFalse(prefs().getString("login_token", "").isEmpty());
    }

    @Test
    public void passwordLoginChecksFieldsTermsAndThePassword() {
        LoginActivity a = open();
        a.loginTabs.getTabAt(1).select();
        // Tab index 1 shows the password section and hides the Get OTP button.
        assertTrue(shown(a.passwordSection));
        assertFalse(shown(a.sendOtpButton));
        // The checks run in a fixed order: the phone first, then the password, then the terms
        // dialog. Only when all three pass does a request go out. An empty password fails locally,
        // while "wrong" passes locally and is refused by the server.
        a.passwordLoginButton.performClick();
        assertEquals(a.getString(R.string.invalid_phone_number), a.phoneInput.getError().toString());
        type(a, R.id.phoneInput, "9876543210");
        a.passwordLoginButton.performClick();
        assertEquals(a.getString(R.string.invalid_password), a.passwordInput.getError().toString());
        type(a, R.id.passwordInput, "wrong");
        a.passwordLoginButton.performClick();
        assertEquals(a.getString(R.string.accept_terms_and_conditions), dialogText());
        a.termsCheckBox.setChecked(true);
        a.passwordLoginButton.performClick();
        // Right after the tap the latest dialog is the loader. It must be closed once the error
        // dialog shows.
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        await(() -> "Wrong mobile number or password".equals(dialogText()));
        assertFalse(loader.isShowing());
        // After a refused login the password field is cleared.
        assertEquals("", a.passwordInput.getText().toString());
        assertFalse(started(a, MainScreenActivity.class));
    }

    @Test
    public void otpLoginVerifiesTheCodeSentToThePhone() {
        LoginActivity a = otpStep("9876543210");
        // The hint shows the number with a +91 prefix.
        assertEquals("Enter the code sent to +91 9876543210", a.otpHintText.getText().toString());
        // The resend link counts down and stays disabled until the countdown ends.
        assertTrue(a.resendOtpText.getText().toString().startsWith("Resend OTP in "));
        assertFalse(a.resendOtpText.isEnabled());
        // lastOtp returns the code the stub issued for this number.
        a.otpInput.setText(server.lastOtp("9876543210"));
        a.verifyOtpButton.performClick();
        await(() -> started(a, MainScreenActivity.class));
        assertEquals("9876543210", prefs().getString("dis_mobile", ""));
    }

    @Test
    public void otpLoginRejectsBadNumbersAndCodesAndGoesBack() {
        LoginActivity a = open();
        type(a, R.id.phoneInput, "12345");
        a.termsCheckBox.setChecked(true);
        a.sendOtpButton.performClick();
        assertEquals(a.getString(R.string.invalid_phone_number), a.phoneInput.getError().toString());
        // A five-digit number sets the field error, and no OTP is issued for it.
        assertNull(server.lastOtp("12345"));

        LoginActivity b = otpStep("9876543210");
        b.otpInput.setText("12");
        b.verifyOtpButton.performClick();
        // A two-character code fails locally, before any request.
        assertEquals("Enter the OTP", b.otpInput.getError().toString());
        String sent = server.lastOtp("9876543210");
        // Only the first digit changes, so the code keeps its length but is wrong. '9' becomes '0'
        // and any other digit becomes '9', so a sent "4821" is typed as "9821".
        b.otpInput.setText((sent.charAt(0) == '9' ? "0" : "9") + sent.substring(1));
        b.verifyOtpButton.performClick();
        await(() -> "Wrong or expired OTP".equals(dialogText()));

        b.resendOtpText.performClick();
        await(() -> "OTP sent \uD83D\uDCF2".equals(ShadowToast.getTextOfLatestToast()));
        b.backText.performClick();
        // Back returns to the phone step and hides the OTP step.
        assertTrue(shown(b.phoneSection));
        assertFalse(shown(b.otpSection));
    }

    /** The account picker's result, as Google's activity would return it, for an id token naming email. */
    private static Intent googleAccount(String email, String name) throws Exception {
        // The token is the base64url JSON payload, without padding, set between the literal
        // segments "h" and "s". Only the middle segment carries the email and name.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"email\":\"" + email + "\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
        // The static factory is found by its signature, one String parameter returning
        // GoogleSignInAccount, rather than by its name. If several match, the last one wins. If
        // none matches, the invoke below throws.
        Method fromJson = null;
        for (Method m : GoogleSignInAccount.class.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == String.class && m.getReturnType() == GoogleSignInAccount.class) fromJson = m;
        }
        Object account = fromJson.invoke(null, "{\"id\":\"1\",\"tokenId\":\"h." + payload + ".s\",\"email\":\"" + email
                + "\",\"expirationTime\":\"9999999999\",\"grantedScopes\":[\"email\"],\"obfuscatedIdentifier\":\"o\"}");
        return new Intent().putExtra("googleSignInAccount", (Parcelable) account);
    }

    @Test
    public void googleSignInSendsTheIdTokenToTheServer() throws Exception {
        LoginActivity a = open();
        a.termsCheckBox.setChecked(true);
        a.googleSignInButton.performClick();
        Intent[] picker = new Intent[1];
        await(() -> (picker[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertTrue(picker[0].getComponent().getClassName().endsWith("SignInHubActivity"));

        // A user cancel must show no dialog at all, which is why the latest dialog is still null
        // here. A network error status shows the retry dialog.
        shadowOf(a).receiveResult(picker[0], Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(a).receiveResult(picker[0], Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.NETWORK_ERROR)));
        assertEquals("Network error — check the connection and retry", dialogText());

        // The stub maps this email to the seeded distributor, whose mobile number then ends up in
        // the preferences.
        shadowOf(a).receiveResult(picker[0], Activity.RESULT_OK, googleAccount("asha@example.com", "Asha Mehta"));
        await(() -> started(a, MainScreenActivity.class));
        assertEquals("9876543210", prefs().getString("dis_mobile", ""));
    }

    @Test
    public void selfRegistrationSettingShowsTheReferralFieldAndAdmitsNewAccounts() {
        // The setting is applied before the screen opens, because the screen reads the config when
        // it starts.
        server.setting("app_self_register", "1");
        LoginActivity a = open();
        await(() -> shown(a.findViewById(R.id.otp_gms)));
        assertFalse(shown(a.findViewById(R.id.otp_hms)));
        // A number with no account gets the referral field, and verifying it creates an account,
        // so distributorKeys is no longer -1.
        LoginActivity b = otpStep("9000000001");
        assertTrue(shown(b.referralLayout));
        b.otpInput.setText(server.lastOtp("9000000001"));
        b.verifyOtpButton.performClick();
        await(() -> started(b, MainScreenActivity.class));
        assertNotEquals(-1, server.distributorKeys("9000000001"));
    }

    @Test
    public void newAccountIsRefusedWhenSelfRegistrationIsOff() {
        // With the setting left at its default, otp_hms shows, otp_gms stays hidden and there is
        // no referral field.
        LoginActivity a = otpStep("9000000002");
        assertTrue(shown(a.findViewById(R.id.otp_hms)));
        assertFalse(shown(a.findViewById(R.id.otp_gms)));
        assertFalse(shown(a.referralLayout));
        a.otpInput.setText(server.lastOtp("9000000002"));
        a.verifyOtpButton.performClick();
        await(() -> "Sign-up is disabled for this app. Please contact support to get an account.".equals(dialogText()));
        assertFalse(started(a, MainScreenActivity.class));

        // The second try is refused too, and the server keeps no account.
        Dialog first = ShadowDialog.getLatestDialog();
        LoginActivity again = otpStep("9000000002");
        again.otpInput.setText(server.lastOtp("9000000002"));
        again.verifyOtpButton.performClick();
        await(() -> ShadowDialog.getLatestDialog() != first
                && "Sign-up is disabled for this app. Please contact support to get an account.".equals(dialogText()));
        assertFalse(started(again, MainScreenActivity.class));
        // -1 from distributorKeys means the server holds no account for the number.
        assertEquals(-1, server.distributorKeys("9000000002"));
    }

    @Test
    public void helpDialogOpensAndCloses() {
        LoginActivity a = open();
        a.helpLink.performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.buttonHelpClose).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void statusBarShowsWhenTheApiDoesNotAnswer() {
        // The stub URL is saved and restored in finally so the tests after this one still reach
        // the stub. Nothing is expected to listen on loopback port 1.
        String api = System.getProperty("distributor.api.url");
        System.setProperty("distributor.api.url", "http://127.0.0.1:1/");
        try {
            LoginActivity a = open();
            await(() -> shown(a.findViewById(R.id.serviceStatusBar)));
            assertEquals("Service unavailable. Please try again later.", text(a, R.id.serviceStatusText));
        } finally {
            System.setProperty("distributor.api.url", api);
        }
    }

    @Test
    public void lostConnectionIsToldToTheUser() {
        LoginActivity a = open();
        // The first broadcast comes while the shadow still reports a connected network, so no
        // toast appears. The explicit package limits delivery to this app.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(a.getPackageName()));
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same broadcast makes ConnectivityReceiver show its toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(a.getPackageName()));
        await(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void brandColourTintsTheStatusBar() {
        server.setting("brand_color", "#112233");
        open();
        // The first screen stores the fetched config. The second screen is opened after the save
        // and takes its tint from it.
        await(() -> prefs().getString("app_config_json", "").contains("#112233"));
        // 0xFF112233 is #112233 as a fully opaque ARGB int.
        assertEquals(0xFF112233, open().getWindow().getStatusBarColor());
    }
}
