package com.fendeno.emilocker.coreui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells the user when the server does not answer.
 */
public abstract class ServiceStatus {
    /**
     * Asks url off the main thread. An error, a timeout or a 5xx reply shows bar with a short
     * notice in text; any other reply hides bar.
     */
    public static void check(Activity activity, View bar, TextView text, String url) {
        new Thread(() -> {
            boolean up;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                up = c.getResponseCode() < 500;
                c.disconnect();
            } catch (Exception e) {
                up = false;
            }
            boolean down = !up;
            activity.runOnUiThread(() -> show(bar, text, down));
        }).start();
    }

    private static void show(View bar, TextView text, boolean down) {
        if (text != null && down) {
            text.setText("Service unavailable. Please try again later.");
        }
        if (bar != null) {
            bar.setVisibility(down ? View.VISIBLE : View.GONE);
        }
    }
}
