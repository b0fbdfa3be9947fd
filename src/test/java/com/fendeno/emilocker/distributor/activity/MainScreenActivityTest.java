/*
 * Opens MainScreenActivity with the intent login() returns, so the preferences hold a real session
 * from the stub. The tests check that bottom navigation swaps the fragment in nav_host and its
 * toolbar title and tab colours, and that the shortcut and FAB open MyRetailersActivity. They also
 * cover the open_profile extra, the chosen tab surviving recreation, the contents and buttons of
 * the Account and Dashboard tabs, and an uncaught exception reaching the stub's crash reports.
 */
package com.fendeno.emilocker.distributor.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fendeno.emilocker.distributor.R;

import fragment.AccountFragment;
import fragment.DashboardFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenActivityTest extends AppTest {

    private static MainScreenActivity open(Intent intent) {
        // setup() runs the full lifecycle to resumed, so the first fragment is already attached.
        return Robolectric.buildActivity(MainScreenActivity.class, intent).setup().get();
    }

    private static Object tab(MainScreenActivity a) {
        // The current tab is whichever fragment sits in the nav_host container.
        return a.getSupportFragmentManager().findFragmentById(R.id.nav_host);
    }

    private static String next(MainScreenActivity a) {
        // Pops the next started intent, and throws if nothing was started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainScreenSwitchesTabsAndOpensRetailers() {
        MainScreenActivity a = open(login());
        assertTrue(tab(a) instanceof DashboardFragment);
        assertEquals("Dashboard", text(a, R.id.toolbarTitle));
        // Opening straight from login requests POST_NOTIFICATIONS. The open_profile case further
        // down requests nothing.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        a.findViewById(R.id.menu_account).performClick();
        idle();
        assertTrue(tab(a) instanceof AccountFragment);
        assertEquals("Account", text(a, R.id.toolbarTitle));
        assertEquals(ContextCompat.getColor(a, R.color.primary), ((TextView) a.findViewById(R.id.tab_profile_text)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(a, R.color.tab_inactive), ((TextView) a.findViewById(R.id.tab_home_text)).getCurrentTextColor());
        a.findViewById(R.id.header_navigation).performClick();
        idle();
        assertTrue(tab(a) instanceof DashboardFragment);

        // Cleared so that next() sees only the intents started by the taps below.
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.menu_shortcut).performClick();
        assertEquals(MyRetailersActivity.class.getName(), next(a));
        a.findViewById(R.id.home_fab).performClick();
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(MyRetailersActivity.class.getName(), add.getComponent().getClassName());
        // The FAB opens the same screen as the shortcut, but with open_add set to true.
        assertTrue(add.getBooleanExtra("open_add", false));

        MainScreenActivity again = open(new Intent().putExtra("open_profile", true));
        assertTrue(tab(again) instanceof AccountFragment);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void chosenTabSurvivesRecreation() {
        ActivityController<MainScreenActivity> c = Robolectric.buildActivity(MainScreenActivity.class, login()).setup();
        c.get().findViewById(R.id.menu_account).performClick();
        idle();
        // recreate destroys and rebuilds the activity, as a rotation does. Both the account tab
        // and its title must come back.
        MainScreenActivity turned = c.recreate().get();
        assertTrue(tab(turned) instanceof AccountFragment);
        assertEquals("Account", text(turned, R.id.toolbarTitle));
    }

    @Test
    public void accountTabShowsTheProfileOpensDevicesAndLogsOut() {
        MainScreenActivity a = open(login().putExtra("open_profile", true));
        View root = a.findViewById(R.id.nav_host);
        // These values come from the profile that login saved for the seeded distributor.
        assertNotNull(find(root, "Asha Mehta"));
        assertNotNull(find(root, "asha@example.com"));
        assertNotNull(find(root, "12 Ring Road"));
        shadowOf(a).clearNextStartedActivities();
        find(root, "Logged-in devices").performClick();
        assertEquals(SessionsActivity.class.getName(), next(a));

        find(root, "Log out").performClick();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // assertEquals compares the whole flags value, so exactly NEW_TASK and CLEAR_TASK must be
        // set and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // getString returning "" rather than the null default shows the token key is kept but
        // emptied, not removed.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("login_token", null));
        assertTrue(a.isFinishing());
    }

    @Test
    public void dashboardShowsTheBalanceAndOpensKeyHistory() {
        MainScreenActivity a = open(login());
        View root = a.findViewById(R.id.nav_host);
        assertNotNull(find(root, "Welcome, Asha Mehta"));
        assertNotNull(find(root, "Key balance: 50"));
        shadowOf(a).clearNextStartedActivities();
        find(root, "Key history").performClick();
        assertEquals(ReportsActivity.class.getName(), next(a));
    }

    @Test
    public void uncaughtExceptionIsPostedToTheDiagnosticsLog() throws Exception {
        open(login());
        // The exception is thrown on a separate thread, so it goes to the default uncaught
        // handler, not to the test.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom in test");
        });
        t.start();
        // join makes sure the throw has been handled before polling for the report.
        t.join();
        await(() -> server.crashReports().stream().anyMatch(r -> r.contains("boom in test")));
        assertTrue(server.crashReports().stream().anyMatch(r -> r.contains("\"event\":\"dist_crash\"")));
    }
}
