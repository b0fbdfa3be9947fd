package com.fendeno.emilocker.distributor.activity;

import app.distributor.AppBootstrap;
import app.distributor.AppConfig;
import app.distributor.DistUpdateLauncher;
import app.distributor.ScreenLayoutHelper;
import app.distributor.UpdateChecker;

import fragment.AccountFragment;
import fragment.DashboardFragment;

import receiver.ConnectivityReceiver;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fendeno.emilocker.distributor.R;

/**
 * Post-login host: swaps the Dashboard and Account fragments in nav_host and routes the other nav
 * items to activities.
 */
public class MainScreenActivity extends AppCompatActivity  {

    private int selectedTabId = R.id.menu_dashboard;
    private TextView titleText;

    ConnectivityReceiver networkReceiver = new ConnectivityReceiver();
    // Registered at field init, before the activity is started.
    private final ActivityResultLauncher<String> permissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                granted -> {});

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen_distributor);
        // Hide the action bar; the layout carries its own title view.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        ScreenLayoutHelper.setupEdgeToEdge(this);

        try { DistUpdateLauncher.checkForUpdatesInApp(this); } catch (Throwable ignored) {}
        try { AppBootstrap.init(this); } catch (Throwable ignored) {}
        try { UpdateChecker.checkForUpdate(this); } catch (Throwable ignored) {}
        // Check for updates again once the remote config has been refreshed.
        try { AppConfig.refreshConfigAsync(this, this::onConfigRefreshed); } catch (Throwable ignored) {}

        // Notification permission on first entry into the app proper (Android 13+).
        // Asks at most once.
        requestNotificationPermission();

        titleText = findViewById(R.id.toolbarTitle);
        View legacyTitle = findViewById(R.id.titleScript);
        if (legacyTitle != null) legacyTitle.setVisibility(View.GONE);
        // The header navigation button returns to the Dashboard tab.
        View navTrigger = findViewById(R.id.header_navigation);
        if (navTrigger != null) navTrigger.setOnClickListener(this::onNavClicked);

        // Route each nav item id to its handler.
        ScreenLayoutHelper.bindClick(this, R.id.menu_dashboard, this::showDashboardTab);
        ScreenLayoutHelper.bindClick(this, R.id.menu_account,   this::showAccountTab);
        ScreenLayoutHelper.bindClick(this, R.id.menu_shortcut,  this::openMyRetailers);
        ScreenLayoutHelper.bindClick(this, R.id.home_fab, this::openAddRetailer);

        ScreenLayoutHelper.applyTopInsetPadding(this);

        // Runs last, after titleText and the nav bindings are in place, because selectTab writes
        // the title and syncs the nav. A recreated screen reopens the tab it showed.
        if (savedInstanceState != null) selectTab(savedInstanceState.getInt("selected_tab", R.id.menu_dashboard));
        else handleIntent(getIntent());
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_tab", selectedTabId);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    // Request the POST_NOTIFICATIONS runtime permission on first post-login entry.
    // No-op on API < 33, if already granted, or if it has already been asked once.
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33) return;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // Remember the ask so the prompt is not shown on every launch.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getBoolean("notif_perm_asked", false)) return;
        // The flag is saved before launching, so the prompt is not shown again even if the launch
        // below throws.
        sp.edit().putBoolean("notif_perm_asked", true).apply();
        // The result callback ignores the outcome; a denial is not followed up here.
        try { permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS); }
        catch (Throwable ignored) {}
    }

    private void handleIntent(Intent intent) {
        // The "open_profile" extra opens the Account tab; otherwise the Dashboard.
        boolean toProfile = intent != null && intent.getBooleanExtra("open_profile", false);
        // A missing intent or extra opens the Dashboard.
        selectTab(toProfile ? R.id.menu_account : R.id.menu_dashboard);
    }

    private void onConfigRefreshed() {
        UpdateChecker.checkForUpdate(this);
    }

    private void openActivityClass(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // CLEAR_TOP with SINGLE_TOP reuses an instance already in the task and clears the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // 0, 0 turns off the open animation.
        overridePendingTransition(0 ,0);
    }

    private void onNavClicked(View v) {
        onDashboardClicked();
    }

    private void showDashboardTab() {
        selectTab(R.id.menu_dashboard);
    }

    private void showAccountTab() {
        selectTab(R.id.menu_account);
    }

    private void openMyRetailers() {
        openActivityClass(MyRetailersActivity.class);
    }

    // Opens the retailer list with the "open_add" extra so the add-retailer
    // flow starts right away.
    private void openAddRetailer() {
        // Unlike openActivityClass, no intent flags are set and the default transition plays.
        startActivity(new Intent(this, MyRetailersActivity.class)
                .putExtra("open_add", true));
    }

    private void onDashboardClicked() {
        selectTab(R.id.menu_dashboard);
    }

    private void selectTab(int tabId) {
        // Each call builds a new fragment, so choosing the current tab again reloads it from
        // scratch.
        selectedTabId = tabId;
        Fragment fragment;
        String title;
        if (tabId == R.id.menu_account) {
            fragment = new AccountFragment();
            title = "Account";
        } else {
            // Every non-account selection shows the Dashboard.
            fragment = new DashboardFragment();
            title = "Dashboard";
        }
        showFragment(fragment, title);
        // Keep the nav's selected item in sync.
        ScreenLayoutHelper.updateTabSelection(this, tabId);
    }
    private void showFragment(Fragment fragment, String title) {
        if (titleText != null)
            titleText.setText(title);
        // replace removes whatever fragment nav_host held before; no back-stack entry is added, so
        // back does not step through tabs.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.nav_host, fragment)
                .commit();
    }

    @Override
    protected void onStart() {
        // Paired with the unregister in onStop; the two must stay matched.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        ContextCompat.registerReceiver(this, networkReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(networkReceiver);
        super.onStop();
    }
}
