package com.fendeno.emilocker.distributor;

import android.app.Activity;
import android.content.Context;

import app.distributor.AppConfig;
import app.distributor.UpdateChecker;

/**
 * Update entry points that DistUpdateLauncher calls by reflection.
 */
public class DistUpdate {
    /** Refreshes the cached remote config that the update check reads. */
    public static void check(Context ctx) {
        AppConfig.refreshConfigAsync(ctx, null);
    }

    public static void checkInApp(Activity activity) {
        UpdateChecker.checkForUpdate(activity);
    }
}
