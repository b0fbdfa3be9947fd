/*
 * Starts DistUpdate's update checks through reflection by calling its static check(Context) or
 * checkInApp(Activity). A null argument returns early, and any failure, including a missing
 * method, is swallowed.
 */
package app.distributor;

import android.app.Activity;
import android.content.Context;

import com.fendeno.emilocker.distributor.DistUpdate;

public abstract class DistUpdateLauncher {
    public static void checkForUpdates(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            DistUpdate.class.getMethod("check", Context.class).invoke(null, ctx);
        }
        catch (Throwable throwable) {
        }
    }

    public static void checkForUpdatesInApp(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            DistUpdate.class.getMethod("checkInApp", Activity.class).invoke(null, activity);
        }
        catch (Throwable throwable) {
        }
    }
}
