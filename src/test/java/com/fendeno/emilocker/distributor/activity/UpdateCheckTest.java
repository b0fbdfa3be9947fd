/*
 * Checks how LoginActivity reacts to the force_update setting served by the server. When the
 * minimum version is above the installed build, it hands over to UpdateRequiredActivity, which
 * shows the message and opens the update link. When the installed version code is raised above
 * that minimum, nothing is started. When only a newer latest version is set, a dismissible prompt
 * appears once, and a second login screen in the same process does not show it again.
 */
package com.fendeno.emilocker.distributor.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UpdateCheckTest extends AppTest {

    @Test
    public void blockedBuildOpensTheUpdateRequiredScreen() {
        // Only the distributor entry is set, and the test build's version code must be below 120
        // for the first check to pass.
        server.setting("force_update", Map.of("distributor", Map.of("min_app_version", 120,
                "update_message", "Version 120 is required.", "update_url", "https://example.com/distributor.apk")));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A one-slot array lets the lambda keep the intent it finds, because a lambda cannot
        // assign to a local variable.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(UpdateRequiredActivity.class.getName(), next[0].getComponent().getClassName());

        UpdateRequiredActivity a = Robolectric.buildActivity(UpdateRequiredActivity.class, next[0]).setup().get();
        assertNotNull(find(a.findViewById(android.R.id.content), "Version 120 is required."));
        find(a.findViewById(android.R.id.content), "Update").performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/distributor.apk"), view.getData());
        // Pressing back finishes the update screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // The installed version code is what is compared: a build above the minimum is left alone.
        shadowOf(login.getPackageManager()).getInternalMutablePackageInfo(login.getPackageName()).versionCode = 121;
        // This new LoginActivity reads the raised version code 121, which is above the minimum of
        // 120, so no activity may start.
        LoginActivity newer = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        assertNull(shadowOf(newer).getNextStartedActivity());
    }

    @Test
    public void olderBuildIsNaggedOncePerProcess() {
        // With a minimum of 90 and a latest version of 110, the build must sit between the two: it
        // may run, but it is offered an update.
        server.setting("force_update", Map.of("distributor", Map.of("min_app_version", 90, "latest_app_version", 110)));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog nag = ShadowDialog.getLatestDialog();
        assertNotNull(find(nag.getWindow().getDecorView(), "Update available"));
        assertNotNull(find(nag.getWindow().getDecorView(),
                "A newer version is available. Update now for the latest features and fixes."));
        // Later only dismisses the prompt and starts nothing.
        find(nag.getWindow().getDecorView(), "Later").performClick();
        assertFalse(nag.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A second login screen in the same process shows no new dialog, so the latest dialog is
        // still the dismissed prompt.
        Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        assertSame(nag, ShadowDialog.getLatestDialog());
    }
}
