/*
 * Builds the dashboard tab in code from default shared preferences: a greeting with the saved
 * name, the saved key balance, and a button that opens ReportsActivity. Both values are read once,
 * when onCreateView runs. A change to the preferences shows only after the view is created again.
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

import app.distributor.ThemeColors;

import com.fendeno.emilocker.distributor.activity.ReportsActivity;

/**
 * Main screen's default tab: the distributor's name and key balance as saved at login, and the
 * way to the key history.
 */
public class DashboardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        ThemeColors.initColors(ctx);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView name = new TextView(ctx);
        // With no saved name the text is just "Welcome, " with nothing after it.
        name.setText("Welcome, " + prefs.getString("dis_name", ""));
        name.setTextSize(20);
        name.setTextColor(ThemeColors.titleTextColor);
        root.addView(name);

        TextView balance = new TextView(ctx);
        // The balance is stored as a string and shown verbatim, so login's "50" becomes "Key
        // balance: 50". With no saved value it shows 0.
        balance.setText("Key balance: " + prefs.getString("dis_license", "0"));
        balance.setTextSize(16);
        balance.setTextColor(ThemeColors.subtitleTextColor);
        // Half the padding above and the full padding below set the balance off from the name and
        // the button.
        balance.setPadding(0, pad / 2, 0, pad);
        root.addView(balance);

        Button history = new Button(ctx);
        history.setText("Key history");
        history.setAllCaps(false);
        history.setOnClickListener(v -> startActivity(new Intent(ctx, ReportsActivity.class)));
        root.addView(history);
        return root;
    }
}
