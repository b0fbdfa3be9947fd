package com.fendeno.emilocker.coreui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import app.distributor.AppConfig;

/**
 * The brand colour from the cached remote config ("brand_color", #RRGGBB).
 */
public abstract class Brand {
    /**
     * fallback when the setting is unset or does not parse.
     */
    public static int color(Context ctx, int fallback) {
        try {
            return Color.parseColor(AppConfig.getSetting(ctx, "brand_color", "").trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public static void tintStatusBar(Activity activity) {
        activity.getWindow().setStatusBarColor(color(activity, activity.getWindow().getStatusBarColor()));
    }
}
