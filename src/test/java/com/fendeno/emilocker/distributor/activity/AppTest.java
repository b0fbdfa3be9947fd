/*
 * Base class for the screen tests. The stub server is started once, in the first test's @Before,
 * and reset before every test. The URL properties are set and the RetrofitClient singleton is
 * created straight away, so the client is bound to the stub. Retrofit callbacks are posted to the
 * main looper, so the helpers idle it: await polls a condition, and the others read and fill views
 * and find views by text. login drives the password tab end to end and returns the intent for the
 * main screen.
 */
package com.fendeno.emilocker.distributor.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendeno.emilocker.distributor.R;
import com.fendeno.emilocker.distributor.api.RetrofitClient;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** Shared set-up: the app pointed at one stub server, which every test starts fresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so the server and its port survive from one test to the next and the URL properties
     * stay valid.
     */
    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("distributor.api.url", server.apiUrl());
            System.setProperty("distributor.service.url", server.serviceUrl());
            // Building the singleton now fixes its base URL to the stub. A later test that changes
            // the property does not affect this client.
            RetrofitClient.getInstance();
        }
        server.reset();
        // The crash handler hands on to the previous handler; without one it would exit the JVM.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // The no-op handler is installed only when none is set, so any handler already in
            // place is kept.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        }
    }

    /**
     * Idles before each check so posted callbacks have run, and sleeps 10ms between checks so
     * network threads can progress. It fails after 8 seconds.
     */
    protected static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The id must name a TextView on the activity. Otherwise the cast or the null view throws.
     */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events, so only listeners on text changes see it.
     */
    protected static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    protected static String dialogText() {
        // Expects a dialog to have been shown; getLatestDialog gives null otherwise. The result is
        // null when the latest dialog has no header view.
        TextView t = ShadowDialog.getLatestDialog().findViewById(R.id.alert_header_text);
        return t == null ? null : t.getText().toString();
    }

    /** Logs the seeded distributor in through the password tab; returns the started main screen intent. */
    protected static Intent login() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.loginTabs.getTabAt(1).select();
        type(a, R.id.phoneInput, "9876543210");
        type(a, R.id.passwordInput, "Secret@1");
        a.termsCheckBox.setChecked(true);
        a.findViewById(R.id.passwordLoginButton).performClick();
        Intent[] next = new Intent[1];
        // Each getNextStartedActivity pops one intent, so any activity started before the main
        // screen is skipped until MainScreenActivity arrives.
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(MainScreenActivity.class.getName()));
        return next[0];
    }

    /** The first view under root showing exactly this text or hint. */
    protected static View find(View root, String label) {
        // Searches depth-first, checking the parent before its children in child order, and
        // matches either the text or the hint exactly.
        if (root instanceof TextView && (label.equals(((TextView) root).getText().toString())
                || label.equals(String.valueOf(((TextView) root).getHint())))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), label);
                if (v != null) return v;
            }
        }
        return null;
    }

    protected static boolean shown(View v) {
        // Checks only the view's own visibility, not its ancestors', unlike isShown.
        return v != null && v.getVisibility() == View.VISIBLE;
    }
}
