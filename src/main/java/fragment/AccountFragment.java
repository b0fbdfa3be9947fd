/*
 * Builds the Account tab's layout in code rather than from XML: a padded vertical column with four
 * label and value pairs, then two buttons. The values are read from default shared preferences
 * under the keys saved at login, once per onCreateView. One button opens SessionsActivity and the
 * other hands the hosting activity to SessionManager.logout. ThemeColors.initColors runs before
 * any ThemeColors field is read, so the text colours come after it.
 */
package fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.distributor.SessionManager;
import app.distributor.ThemeColors;

import com.fendeno.emilocker.distributor.activity.SessionsActivity;

/**
 * Account tab: the profile saved at login, the logged-in devices and log out.
 */
public class AccountFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        ThemeColors.initColors(ctx);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Converts 20dp to pixels. At xhdpi (density 2.0) pad is 40, and Math.round gives 30 at
        // density 1.5.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        // Each pair is a visible label and the preference key it reads. A new profile field needs
        // a pair here whose key matches one written at login.
        String[][] rows = {{"Name", "dis_name"}, {"Mobile", "dis_mobile"}, {"Email", "dis_email"}, {"Address", "dis_address"}};
        for (String[] row : rows) {
            TextView label = new TextView(ctx);
            label.setText(row[0]);
            label.setTextColor(ThemeColors.subtitleTextColor);
            root.addView(label);
            TextView value = new TextView(ctx);
            // A key that was never saved shows an empty value rather than failing.
            value.setText(prefs.getString(row[1], ""));
            value.setTextSize(16);
            value.setTextColor(ThemeColors.titleTextColor);
            // Half the padding below each value separates the pairs: 20px when pad is 40. Integer
            // division rounds an odd pad down.
            value.setPadding(0, 0, 0, pad / 2);
            root.addView(value);
        }

        Button devices = new Button(ctx);
        devices.setText("Logged-in devices");
        devices.setAllCaps(false);
        devices.setOnClickListener(v -> startActivity(new Intent(ctx, SessionsActivity.class)));
        root.addView(devices);

        Button logout = new Button(ctx);
        logout.setText("Log out");
        logout.setAllCaps(false);
        // requireActivity is evaluated at click time, so it throws if the fragment has already
        // been detached.
        logout.setOnClickListener(v -> SessionManager.logout(requireActivity()));
        root.addView(logout);
        return root;
    }
}
