/*
 * Turns cached force-update info into one of three outcomes for the running app: nothing, a
 * dismissible dialog shown at most once per process, or the blocking UpdateRequiredActivity.
 * checkForUpdate reads the info from AppConfig's cache, compares it with the installed versionCode
 * through getUpdateAction, and acts on the result. The dialog's Update button goes through
 * openStoreOrUrl to the given update URL or the app's store listing.
 */
package app.distributor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fendeno.emilocker.coreui.PremiumDialog;
import com.fendeno.emilocker.distributor.activity.UpdateRequiredActivity;

public abstract class UpdateChecker {
    /**
     * Set before the dialog is shown, so a dialog that fails to open is not retried in this
     * process.
     */
    private static boolean nagShown;

    /**
     * Example with min 10 and latest 15: version 8 gives BLOCK, 12 gives NAG, and 15 or more gives
     * NONE. A minAppVersion of 0 or less turns off both checks, even when latest is set.
     */
    public static UpdateAction getUpdateAction(int versionCode, AppConfig.ForceUpdateInfo force) {
        if (force == null || force.minAppVersion <= 0) {
            return UpdateAction.NONE;
        }
        if (versionCode < force.minAppVersion) {
            return UpdateAction.BLOCK;
        }
        if (force.latestAppVersion > 0 && versionCode < force.latestAppVersion) {
            return UpdateAction.NAG;
        }
        return UpdateAction.NONE;
    }

    private static void onUpdateClicked(PremiumDialog d, Activity activity, AppConfig.ForceUpdateInfo force) {
        d.dismiss();
        UpdateChecker.openStoreOrUrl(activity, force.updateUrl);
    }

    public static void checkForUpdate(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        AppConfig.ForceUpdateInfo force = AppConfig.readForceUpdate(activity);
        int versionCode = 0;
        try {
            // If the lookup fails, versionCode stays 0, which gives BLOCK whenever minAppVersion
            // is positive.
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        }
        catch (Exception exception) {
        }
        UpdateAction action = UpdateChecker.getUpdateAction(versionCode, force);
        if (action == UpdateAction.BLOCK) {
            Intent i = new Intent(activity, UpdateRequiredActivity.class);
            // force is not null here, because getUpdateAction returns BLOCK only for non-null
            // info.
            i.putExtra("message", force.updateMessage);
            i.putExtra("url", force.updateUrl);
            // An existing instance of the block screen is reused instead of stacked.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                activity.startActivity(i);
            }
            catch (Throwable throwable) {
            }
        } else if (action == UpdateAction.NAG && !nagShown) {
            nagShown = true;
            UpdateChecker.showUpdateDialog(activity, force);
        }
    }

    /**
     * Tries the given URL, then a market: link, then the store's web page, moving on when the URL
     * is blank or a launch throws. NEW_TASK is added because ctx need not be an Activity.
     */
    public static void openStoreOrUrl(Context ctx, String url) {
        try {
            if (url != null && !url.trim().isEmpty()) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
                ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
        catch (Throwable throwable) {
        }
        String pkg = ctx.getPackageName();
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (Throwable throwable) {
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            catch (Throwable throwable2) {
            }
        }
    }

    private static void showUpdateDialog(Activity activity, AppConfig.ForceUpdateInfo force) {
        try {
            // An empty or missing message falls back to a default text.
            String msg = force.updateMessage != null && !force.updateMessage.isEmpty() ? force.updateMessage : "A newer version is available. Update now for the latest features and fixes.";
            PremiumDialog d = new PremiumDialog(activity).icon("\u2b06\ufe0f").title("Update available").subtitle(msg);
            d.primary("Update", () -> UpdateChecker.onUpdateClicked(d, activity, force));
            d.secondary("Later", () -> d.dismiss());
            d.show();
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * NONE does nothing, NAG shows the one-time dialog, and BLOCK opens the blocking screen.
     */
    public enum UpdateAction {
        NONE,
        NAG,
        BLOCK
    }
}
