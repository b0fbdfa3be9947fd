/*
 * Runs the distributor sign-in screen. Three routes reach the server through the shared Retrofit
 * API: a Google ID token, phone plus password, and phone plus one-time code. A reply with code 200
 * and a non-empty user list goes to onLoginSuccess, which saves the first user in default shared
 * preferences and replaces this screen with MainScreenActivity. The phone and OTP sections share
 * one parent and swap visibility, while phoneNumber and selfRegisterEnabled carry state from the
 * code request to verification. Remote config decides whether new accounts are accepted and is
 * read again after an async refresh. Server errors and network failures surface through
 * showMessageDialog.
 */
package com.fendeno.emilocker.distributor.activity;

import app.distributor.AppConfig;
import app.distributor.DistUpdateLauncher;
import app.distributor.ScreenLayoutHelper;
import app.distributor.UpdateChecker;

import receiver.ConnectivityReceiver;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.transition.TransitionManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.Brand;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.coreui.DeviceLabel;
import com.fendeno.emilocker.coreui.ServiceStatus;
import com.fendeno.emilocker.distributor.R;
import com.fendeno.emilocker.distributor.api.DistributorUserData;
import com.fendeno.emilocker.distributor.api.LoginDistributorModel;
import com.fendeno.emilocker.distributor.api.OtpRequestModel;
import com.fendeno.emilocker.distributor.api.RetrofitClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Distributor login: Google sign-in, phone + password, and phone + OTP.
 *
 *  • Default view: the OTP | Password tabs switch between the "Get OTP" button and
 *    the password field with its Login button.
 *  • OTP view: opened by "Get OTP"; shows the OTP code field (plus the referral
 *    code field when self-registration is enabled).
 *
 * All flows share the terms gate.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Blocking progress indicator. Every network call shows it before enqueue and cancels it in
     * both onResponse and onFailure, so any new call path must do the same or the screen stays
     * covered.
     */
    AppLoader loader;

    // ---- shared chrome ----
    CheckBox termsCheckBox;
    TextView registerLink, helpLink, backText;
    MaterialButton googleSignInButton;
    /**
     * phoneSection and otpSection are swapped by showPhoneStep and showOtpStep, which set them in
     * opposite directions. passwordSection lives inside phoneSection and is toggled by the tab
     * listener.
     */
    View phoneSection, otpSection, passwordSection;
    TabLayout loginTabs;                                  // OTP | PASSWORD tabs

    // ---- OTP view ----
    TextInputEditText otpInput, referralInput;
    /**
     * Made visible by showOtpStep only when self-registration is enabled at that moment.
     */
    TextInputLayout referralLayout;
    AppCompatButton verifyOtpButton;
    /**
     * resendOtpText is both the countdown label and the resend button; startResendTimer disables
     * it and dims it to half alpha until the countdown finishes.
     */
    TextView otpHintText, resendOtpText;

    // ---- Phone + Password view (default) ----
    TextInputEditText phoneInput, passwordInput;
    /**
     * The tab listener always shows exactly one of these two buttons and hides the other.
     */
    AppCompatButton passwordLoginButton, sendOtpButton;

    // ---- state ----
    String phoneNumber = "";
    // Self-registration flag, shared by the OTP and Google flows.
    // true  → display the referral-code field and attach any typed value.
    // false → hide the referral field, always send referral as an empty string,
    //         and reject brand-new accounts.
    boolean selfRegisterEnabled = false;
    /**
     * At most one countdown is meant to run. Starting a new one, leaving the OTP step and
     * onDestroy each cancel the old one first, so it never keeps writing to resendOtpText.
     */
    CountDownTimer resendTimer;
    /**
     * Stays null when the web client id resource is absent; startGoogleSignIn returns early in
     * that case.
     */
    GoogleSignInClient googleSignInClient;
    /**
     * Ties the Google chooser launched in launchGoogleIntent to onActivityResult; results carrying
     * any other request code are ignored there.
     */
    private static final int RC_GOOGLE_SIGN_IN = 7101;

    /**
     * Created once in onCreate. onLoginSuccess reuses the editor and commits synchronously before
     * starting the next screen.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Guard so repeated taps on registerLink open RegisterDistributor once; onRestart sets it back
     * to 0 when the user comes back here.
     */
    int registerOpened = 0;
    /**
     * Registered in onStart and unregistered in onStop, so it only listens while the screen is
     * visible.
     */
    ConnectivityReceiver networkReceiver = new ConnectivityReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distributor_login);

        // Wrapped in a try so a layout without txtVersion cannot crash startup; the same pattern
        // guards the status and update checks below.
        try { ((TextView) findViewById(R.id.txtVersion)).setText("v 2.6.66"); } catch (Throwable ignored) {}

        // Service-status check — bind the banner + label to the API URL.
        try { ServiceStatus.check(this, findViewById(R.id.serviceStatusBar),
                        findViewById(R.id.serviceStatusText), RetrofitClient.apiUrl()); }
                catch (Throwable ignored) {}
        try { DistUpdateLauncher.checkForUpdatesInApp(this); } catch (Throwable ignored) {}

        ScreenLayoutHelper.setupEdgeToEdge(this);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        // Tint the status bar to the brand colour when one is set.
        if (Brand.color(this, 0) != 0) Brand.tintStatusBar(this);

        // Built before any click listener is attached, because every request path calls
        // loader.show().
        loader = new AppLoader(this, getResources().getString(R.string.please_wait));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        passwordLoginButton = findViewById(R.id.passwordLoginButton);
        sendOtpButton  = findViewById(R.id.sendOtpButton);
        verifyOtpButton  = findViewById(R.id.verifyOtpButton);
        googleSignInButton = findViewById(R.id.googleSignInButton);
        passwordInput = findViewById(R.id.passwordInput);
        phoneInput   = findViewById(R.id.phoneInput);

        helpLink     = findViewById(R.id.help_text);
        termsCheckBox = findViewById(R.id.terms_checkbox);
        registerLink =  findViewById(R.id.registerLink);
        passwordSection =  findViewById(R.id.passwordSection);
        phoneSection      = findViewById(R.id.phoneSection);
        otpSection       = findViewById(R.id.otpSection);
        loginTabs        = findViewById(R.id.loginTabs);

        otpInput      = findViewById(R.id.otpInput);
        referralInput = findViewById(R.id.referralInput);
        referralLayout  = findViewById(R.id.referralLayout);
        otpHintText   = findViewById(R.id.otpHintText);
        resendOtpText   = findViewById(R.id.resendOtpText);
        backText = findViewById(R.id.backText);

        // setupTabs needs loginTabs, phoneSection and the password views, so it must run after all
        // the lookups above.
        setupTabs();

        // Re-evaluate the layout and updates once the remote config is refreshed.
        AppConfig.refreshConfigAsync(getApplicationContext(), this::onConfigRefreshed);
        // Applies the banners from whatever config is cached now. onConfigRefreshed applies them
        // again once the async refresh completes, and onResume repeats this on every return.
        updateRegisterBanners();
        try { UpdateChecker.checkForUpdate(this); } catch (Throwable ignored) {}

        // Each listener is a method reference to a one-line forwarder near the end of the class,
        // so the click logic lives in the named methods.
        registerLink.setOnClickListener(this::openRegister);
        passwordLoginButton.setOnClickListener(this::onPasswordLoginClicked);
        sendOtpButton.setOnClickListener(this::onRequestOtpClicked);
        verifyOtpButton.setOnClickListener(this::onVerifyOtpClicked);
        resendOtpText.setOnClickListener(this::onResendOtpClicked);
        backText.setOnClickListener(this::onBackClicked);
        helpLink.setOnClickListener(this::showHelpDialog);
        googleSignInButton.setOnClickListener(this::onGoogleSignInClicked);

        // ── Google Sign-In (optional) ────────────────────────────────────────
        // The OAuth web client id comes from the `default_web_client_id` string
        // resource. If it isn't set, hide the Google button and rely on
        // phone + password instead.
        int webClientIdRes = getResources()
                .getIdentifier("default_web_client_id", "string", getPackageName());
        // getIdentifier returns 0 when the build has no such resource. In that case the lookup is
        // skipped and the id is empty, which hides the Google button below and leaves
        // googleSignInClient null.
        String serverClientId = webClientIdRes != 0 ? getString(webClientIdRes) : "";
        if (serverClientId.isEmpty()) {
            googleSignInButton.setVisibility(View.GONE);
        } else {
            GoogleSignInOptions gso = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(serverClientId)
                    .requestEmail()
                    .build();
            // requestIdToken with the server client id makes the returned account carry an ID
            // token, which onActivityResult reads and forwards to googleLogin.
            googleSignInClient = GoogleSignIn.getClient(this, gso);
        }
    }

    /**
     * Toggle the default view to mirror the selected tab.
     * <ul>
     *   <li><b>OTP tab</b> → the "Get OTP" button is shown; the password section
     *       and its Login button stay hidden.</li>
     *   <li><b>Password tab</b> (position 1) → reveal the password section and its
     *       Login button and hide the "Get OTP" button.</li>
     * </ul>
     */
    private void setupTabs() {
        // Only selection changes matter; reselecting the current tab does nothing.
        loginTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabReselected(TabLayout.Tab tab) {}
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabSelected(TabLayout.Tab tab) {
                // Position 1 is treated as the password tab; every other position counts as the
                // OTP tab.
                boolean passwordTab = tab.getPosition() == 1;
                try {
                    android.transition.Transition t = new android.transition.Fade();
                    t.setDuration(180);
                    // The fade is scoped to phoneSection, so only the tab-controlled views
                    // animate. A failure only loses the animation.
                    TransitionManager.beginDelayedTransition(((ViewGroup) phoneSection), t);
                } catch (Throwable ignored) {}

                passwordSection.setVisibility(passwordTab ? View.VISIBLE : View.GONE);
                passwordLoginButton.setVisibility(passwordTab ? View.VISIBLE : View.GONE);
                sendOtpButton.setVisibility(passwordTab ? View.GONE : View.VISIBLE);
                // Focus moves to the password field only when it appears; switching back to OTP
                // leaves focus where it was.
                if (passwordTab) passwordInput.requestFocus();
            }
        });
    }

    /** Back to the phone/password view (this is also the Login / landing screen). */
    private void showPhoneStep() {
        // Stops the countdown while the OTP section is hidden. It restarts only through
        // showOtpStep or a successful resend.
        if (resendTimer != null) resendTimer.cancel();
        animateTransition();
        otpSection.setVisibility(View.GONE);
        phoneSection.setVisibility(View.VISIBLE);
    }

    /** Show the OTP step for {@code maskedPhone}; {@code ttlSeconds} drives the
     *  resend countdown. */
    private void showOtpStep(String maskedPhone, int ttlSeconds) {
        // Receives the trimmed number typed in requestOtp, for example "9876543210". Null becomes
        // an empty string, and the value is what resendOtp and submitOtp later send.
        phoneNumber = maskedPhone != null ? maskedPhone : "";
        // Read fresh here. submitOtp uses it to decide whether to send the referral, and
        // handleLoginResponse uses it to reject new accounts.
        selfRegisterEnabled = AppConfig.isSelfRegisterEnabled(this);
        // OTP view is only reachable via the "Get OTP" button (phone number present).
        otpHintText.setText("Enter the code sent to +91 " + phoneNumber);
        referralLayout.setVisibility(selfRegisterEnabled ? View.VISIBLE : View.GONE);
        // Clears any code typed during an earlier OTP attempt.
        if (otpInput.getText() != null) otpInput.getText().clear();

        animateTransition();
        phoneSection.setVisibility(View.GONE);
        otpSection.setVisibility(View.VISIBLE);
        otpInput.requestFocus();
        // Uses the server's time-to-live when it is positive; 0 or a negative value falls back to
        // a 30-second countdown.
        startResendTimer(ttlSeconds > 0 ? ttlSeconds : 30);
    }

    // ──────────────── Google Sign-In ────────────────

    private void onGoogleSignInClicked(View v) {
        startGoogleSignIn();
    }

    private void startGoogleSignIn() {
        // Must be agreed to the terms before hitting Google — same gate as the
        // OTP flow.
        if (googleSignInClient == null) return;
        if (!isTermsAccepted()) return;
        // Signing out first drops the cached account, so the user picks an account again. The
        // chooser opens from the completion listener, so it waits for the sign-out to finish
        // whatever its outcome.
        googleSignInClient.signOut().addOnCompleteListener(task -> launchGoogleIntent(task));
    }

    /**
     * Launches the chooser whether or not the sign-out task succeeded.
     */
    private void launchGoogleIntent(Task<Void> task) {
        startActivityForResult(googleSignInClient.getSignInIntent(), RC_GOOGLE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes get only the superclass handling above.
        if (requestCode != RC_GOOGLE_SIGN_IN) return;
        try {
            // getResult(ApiException.class) rethrows a failed sign-in as ApiException, which sends
            // it to the status-code switch below.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException.class);
            String idToken = account != null ? account.getIdToken() : null;
            // A missing account and an empty token both end in the same retry message.
            if (idToken == null || idToken.isEmpty()) {
                showMessageDialog("Could not read the Google account. Please try again.");
                return;
            }
            googleLogin(idToken);
        } catch (ApiException e) {
            int code = e.getStatusCode();
            // A cancelled sign-in ends quietly with no dialog.
            if (code == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) return; // user backed out — silent
            String msg;
            // Known codes get specific advice. Any other code is shown raw; for example, code 13
            // produces "Google sign-in failed (code 13)".
            switch (code) {
                case CommonStatusCodes.DEVELOPER_ERROR:
                    msg = "Setup error: this app is not registered for Google Sign-In (SHA-1 missing in the project). Contact support.";
                    break;
                case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                    msg = "Sign-in failed — add a Google account / update Play Services, then retry";
                    break;
                case CommonStatusCodes.NETWORK_ERROR:
                    msg = "Network error — check the connection and retry";
                    break;
                default:
                    msg = "Google sign-in failed (code " + code + ")";
            }
            showMessageDialog(msg);
        }
    }

    /** Send the Google ID token to the server and handle the login response. */
    private void googleLogin(String idToken) {
        // Refreshed here because this path never passes through showOtpStep, and
        // handleLoginResponse checks the flag for brand-new accounts.
        selfRegisterEnabled = AppConfig.isSelfRegisterEnabled(this);
        loader.show();
        // The device label goes with every login request: password, OTP verification and Google.
        String did = DeviceLabel.get(this);
        RetrofitClient.getInstance().getApi()
            .distributor_google(idToken, did)
            .enqueue(new Callback<>() {
                @Override
                public void onResponse(Call<LoginDistributorModel> call,
                                       Response<LoginDistributorModel> response) {
                    loader.cancel();
                    // For a non-2xx HTTP reply Retrofit's body() is null, so such replies end in
                    // the fallback message.
                    handleLoginResponse(response.body(), "Google sign-in failed. Please try again.");
                }
                @Override
                public void onFailure(Call<LoginDistributorModel> call, Throwable t) {
                    loader.cancel();
                    showMessageDialog("Network error. Please try again.");
                }
            });
    }

    /** Shared success/error handling for the Google and OTP flows.
     *  A brand-new account is rejected when self-registration is disabled. */
    private void handleLoginResponse(LoginDistributorModel model, String fallbackMessage) {
        // A missing body or a missing code both show the caller's fallback text.
        if (model == null || model.getCode() == null) {
            showMessageDialog(fallbackMessage);
            return;
        }
        // Success needs code 200 and at least one user. A 200 reply with an empty or missing user
        // list takes the else branch and shows the server message, or the fallback if there is
        // none.
        if (model.getCode() == 200 && model.getUser() != null && !model.getUser().isEmpty()) {
            // The new-account check runs before anything is stored, so a rejected sign-up leaves
            // preferences untouched.
            if (model.isNew() && !selfRegisterEnabled) {
                showMessageDialog("Sign-up is disabled for this app. "
                        + "Please contact support to get an account.");
                return;
            }
            onLoginSuccess(model.getUser());
        } else {
            showMessageDialog(model.getMessage() != null ? model.getMessage() : fallbackMessage);
        }
    }

    /**
     * Checks run in order (phone, then password, then terms), and the first failure stops the
     * method. Any non-empty phone passes here, unlike the 10-character rule in requestOtp.
     */
    private void submitPasswordLogin() {
        String phone    = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        if (phone.isEmpty()) {
            phoneInput.requestFocus();
            phoneInput.setError(getResources().getString(R.string.invalid_phone_number));
            return;
        }
        if (password.isEmpty()) {
            passwordInput.requestFocus();
            passwordInput.setError(getResources().getString(R.string.invalid_password));
            return;
        }
        // isTermsAccepted already shows its own dialog, so this only returns.
        if (!isTermsAccepted()) return;

        loader.show();
        String did = DeviceLabel.get(this);
        RetrofitClient.getInstance().getApi()
                .login_distributor(phone, password, did)
                .enqueue(new Callback<>() {
                    @Override
                    public void onResponse(Call<LoginDistributorModel> call,
                                           Response<LoginDistributorModel> response) {
                        loader.cancel();
                        LoginDistributorModel model = response.body();
                        if (model == null || model.getCode() == null) {
                            showMessageDialog("Something went wrong. Please try again.");
                            return;
                        }
                        // Handled inline rather than through handleLoginResponse, so the code
                        // alone decides. An empty user list is still caught inside onLoginSuccess.
                        if (model.getCode() == 200) {
                            onLoginSuccess(model.getUser());
                        } else {
                            String msg = model.getMessage() != null
                                    ? model.getMessage()
                                    : "Login failed. Please try again.";
                            showMessageDialog(msg);
                            // Clears the password after a rejection so the next attempt needs it
                            // typed again.
                            passwordInput.setText("");
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginDistributorModel> call, Throwable t) {
                        loader.cancel();
                        showMessageDialog("Network error. Please try again.");
                    }
                });
    }

    /**
     * Sends the stored phoneNumber from showOtpStep rather than phoneInput, so edits to the phone
     * field after the first request have no effect here.
     */
    private void resendOtp() {
        loader.show();
        RetrofitClient.getInstance().getApi()
            .distributor_request_otp(phoneNumber)
            .enqueue(new Callback<>() {
                @Override
                public void onResponse(Call<OtpRequestModel> call,
                                       Response<OtpRequestModel> response) {
                    loader.cancel();
                    OtpRequestModel m = response.body();
                    // Either the isOk flag or code 200 counts as sent.
                    if (m != null && (m.isOk() || m.getCode() == 200)) {
                        BrandUi.toast(LoginActivity.this, "OTP sent \uD83D\uDCF2");
                        // Restarts the countdown from the new TTL; for example, a TTL of 60 gives
                        // 60 seconds, and 0 falls back to 30.
                        startResendTimer(m.getTtl() > 0 ? m.getTtl() : 30);
                    } else {
                        showMessageDialog(m != null && m.getMessage() != null
                                ? m.getMessage()
                                : "Could not send OTP. Try again.");
                    }
                }
                @Override
                public void onFailure(Call<OtpRequestModel> call, Throwable t) {
                    loader.cancel();
                    showMessageDialog("Network error. Please try again.");
                }
            });
    }

    // Runs once the remote config has been refreshed.
    private void onConfigRefreshed() {
        // Both steps depend on config that may have just changed.
        updateRegisterBanners();
        try { UpdateChecker.checkForUpdate(this); } catch (Throwable ignored) {}
    }

    /**
     * Show the banner that matches the self-registration setting: the first one
     * when it is enabled, the second one otherwise.
     */
    private void updateRegisterBanners() {
        // Any failure here, in config or view lookup, leaves the banners as they were.
        try {
            boolean registerEnabled = AppConfig.isSelfRegisterEnabled(this);
            View gmsEl = findViewById(R.id.otp_gms);
            View hmsEl = findViewById(R.id.otp_hms);
            // The null checks let a layout omit either banner; the two views are always set to
            // opposite visibility.
            if (gmsEl != null) gmsEl.setVisibility(registerEnabled ? View.VISIBLE : View.GONE);
            if (hmsEl != null) hmsEl.setVisibility(registerEnabled ? View.GONE : View.VISIBLE);
        } catch (Throwable ignored) { }
    }

    private void startResendTimer(int seconds) {
        // Cancelling first prevents two timers from writing to the same label.
        if (resendTimer != null) resendTimer.cancel();
        resendOtpText.setEnabled(false);
        resendOtpText.setAlpha(0.5f);
        // Math.max(1, seconds) keeps the duration at least one second, ticking every second. For
        // example, 30 becomes 30000 ms. Because ms / 1000 truncates, the shown seconds round down.
        resendTimer = new CountDownTimer(Math.max(1, seconds) * 1000L, 1000) {
            @Override public void onTick(long ms) {
                resendOtpText.setText("Resend OTP in " + (ms / 1000) + "s");
            }
            @Override public void onFinish() {
                resendOtpText.setEnabled(true);
                resendOtpText.setAlpha(1f);
                resendOtpText.setText("Resend OTP");
            }
        }.start();
    }

    /**
     * Shows the terms dialog itself when unchecked, so callers just return on false.
     */
    private boolean isTermsAccepted() {
        if (termsCheckBox.isChecked()) return true;
        showMessageDialog(getResources().getString(R.string.accept_terms_and_conditions));
        return false;
    }

    /**
     * Shared endpoint for every successful login. Only the first user in the list is used.
     */
    private void onLoginSuccess(List<DistributorUserData> users) {
        if (users == null || users.isEmpty()) {
            showMessageDialog("Something went wrong. Please try again.");
            return;
        }
        DistributorUserData user = users.get(0);

        // Values persist after this screen finishes. commit() writes synchronously, so they are on
        // disk before MainScreenActivity starts.
        prefsEditor.putString("register", "register");
        prefsEditor.putString("dis_name",    user.getFirstName() + " " + user.getLastName());
        prefsEditor.putString("dis_mobile",  user.getMobile());
        prefsEditor.putString("dis_email",   user.getEmail());
        prefsEditor.putString("dis_address", user.getAddress());
        prefsEditor.putString("login_token", user.getLoginToken());
        prefsEditor.putString("dis_id",      user.getId());
        prefsEditor.putString("dis_license", user.getLogin_key());
        prefsEditor.putString("profile_image", user.getProfile_image());
        prefsEditor.commit();

        Intent intent = new Intent(this, MainScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // finish() takes the login screen off the back stack, so back from the main screen does
        // not return here.
        finish();
    }

    /**
     * Fades the common parent of phoneSection and otpSection, so the swap between the two steps
     * animates. Any failure only loses the animation.
     */
    private void animateTransition(){
        try {
            android.transition.Transition t = new android.transition.Fade();
            t.setDuration(200);
            TransitionManager.beginDelayedTransition((ViewGroup) phoneSection.getParent(), t);
        } catch (Throwable ignored) {}
    }

    /**
     * Requires exactly 10 characters after trimming the ends. For example, "98765 43210" keeps its
     * inner space, is 11 characters and is rejected before the terms check.
     */
    private void requestOtp() {
        String phone = phoneInput.getText().toString().trim();
        if (phone.length() != 10) {
            phoneInput.requestFocus();
            phoneInput.setError(getResources().getString(R.string.invalid_phone_number));
            return;
        }
        if (!isTermsAccepted()) return;

        loader.show();
        RetrofitClient.getInstance().getApi()
            .distributor_request_otp(phone)
            .enqueue(new Callback<>() {
                @Override
                public void onResponse(Call<OtpRequestModel> call,
                                       Response<OtpRequestModel> response) {
                    loader.cancel();
                    OtpRequestModel m = response.body();
                    if (m != null && (m.isOk() || m.getCode() == 200)) {
                        // The phone captured when the request was made is passed on, so it becomes
                        // the number used for resend and verification.
                        showOtpStep(phone, m.getTtl());
                    } else {
                        showMessageDialog(m != null && m.getMessage() != null
                                ? m.getMessage()
                                : "Could not send OTP. Please try again.");
                    }
                }

                @Override
                public void onFailure(Call<OtpRequestModel> call, Throwable t) {
                    loader.cancel();
                    showMessageDialog("Network error. Please try again.");
                }
            });
    }

    /**
     * Codes shorter than 4 characters are rejected locally; there is no upper bound here. The
     * terms were already accepted in requestOtp before this step could open.
     */
    private void submitOtp() {
        String code = otpInput.getText() != null ? otpInput.getText().toString().trim() : "";
        if (code.length() < 4) {
            otpInput.requestFocus();
            otpInput.setError("Enter the OTP");
            return;
        }

        // Uses the flag as read by showOtpStep, matching whether the referral field was visible.
        String referral = selfRegisterEnabled && referralInput.getText() != null
                ? referralInput.getText().toString().trim() : "";

        loader.show();
        String did = DeviceLabel.get(this);
        RetrofitClient.getInstance().getApi()
            .distributor_verify_otp(phoneNumber, code, referral, did)
            .enqueue(new Callback<>() {
                @Override
                public void onResponse(Call<LoginDistributorModel> call,
                                       Response<LoginDistributorModel> response) {
                    loader.cancel();
                    // Reuses the shared handler, so an OTP sign-up gets the same new-account rule
                    // as Google.
                    handleLoginResponse(response.body(), "Wrong or expired OTP. Please try again.");
                }

                @Override
                public void onFailure(Call<LoginDistributorModel> call, Throwable t) {
                    loader.cancel();
                    showMessageDialog("Network error. Please try again.");
                }
            });
    }

    private void showHelpDialog(View v){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_help);
        // Replaces the default window background with plain white.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        Button btnClose = dialog.findViewById(R.id.buttonHelpClose);
        btnClose.setOnClickListener(button -> dialog.dismiss());
        dialog.show();
    }

    private void openRegister(View view){
        if(registerOpened==0) {
            Intent intent = new Intent(LoginActivity.this, RegisterDistributor.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Slide animation replaces the default transition. registerOpened blocks repeat
            // launches until onRestart.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            registerOpened = 1;
        }
    }

    // Click handlers for the views wired in onCreate.
    private void onPasswordLoginClicked(View view) { submitPasswordLogin(); }
    private void onRequestOtpClicked(View view) { requestOtp(); }
    private void onVerifyOtpClicked(View view) { submitOtp(); }
    private void onResendOtpClicked(View view) { resendOtp(); }
    private void onBackClicked(View view) { showPhoneStep(); }

    /**
     * Builds a new dialog on every call, so several messages in a row stack rather than replacing
     * each other.
     */
    public void showMessageDialog(final String message) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_message);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        ImageView btnClose      = dialog.findViewById(R.id.buttonAlertClose);
        TextView  textMsg          = dialog.findViewById(R.id.alert_header_text);
        textMsg.setText(message);
        btnClose.setOnClickListener(v -> dialog.dismiss());
        Button dialogButton = dialog.findViewById(R.id.buttonAlertSubmit);
        // The submit button is optional in the layout; the close icon is always wired.
        if (dialogButton != null) dialogButton.setOnClickListener(v -> dialog.dismiss());
        // Back press or a tap outside also dismisses the message.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the cached config each time the screen returns, for example after coming back
        // from registration.
        updateRegisterBanners();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when the user comes back to this screen, allowing registerLink to open the
        // registration screen again.
        registerOpened = 0;
    }

    @Override
    protected void onStart() {
        // Registered before super.onStart and paired with the unregister in onStop, so each
        // start/stop cycle holds one registration.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        ContextCompat.registerReceiver(this, networkReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(networkReceiver);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // System back from the OTP step returns to the phone/password view
        // instead of closing the activity.
        if (otpSection != null && otpSection.getVisibility() == View.VISIBLE) {
            showPhoneStep();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item follows the same rule, so it also returns from the OTP step first.
        if (item.getItemId() == android.R.id.home) { onBackPressed(); return true; }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stops any running countdown so it cannot update views after the activity is gone.
        if (resendTimer != null) resendTimer.cancel();
        super.onDestroy();
    }
}
