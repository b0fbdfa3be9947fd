/*
 * Clears the signed-in distributor's stored session and, on logout, restarts at the login screen
 * in a fresh task.
 */
package app.distributor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fendeno.emilocker.distributor.activity.LoginActivity;

public abstract class SessionManager {
    /**
     * These keys are set to empty strings rather than removed, so readers get "" instead of their
     * own defaults; only register is removed.
     */
    private static final String[] sessionKeys = new String[]{"dis_name", "dis_mobile", "dis_email", "dis_address", "login_token", "dis_id", "dis_license"};

    public static void clearSession(Context context) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String key : sessionKeys) {
            ed.putString(key, "");
        }
        ed.remove("register");
        // commit writes synchronously, so the session is cleared on disk before logout starts
        // LoginActivity.
        ed.commit();
    }

    public static void logout(Activity activity) {
        SessionManager.clearSession(activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        // The whole back stack is dropped, so Back cannot return to a logged-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
