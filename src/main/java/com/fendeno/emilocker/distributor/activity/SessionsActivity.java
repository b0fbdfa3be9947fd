/*
 * Lists the devices signed in to the distributor's account, with the current device's label sent
 * along in the request. The list is rebuilt in onResume, so returning to the screen refreshes it.
 * The current device's row only shows that it is active. Every other row gets a log-out link,
 * which asks for confirmation, calls the logout API with the session id and, once a response
 * arrives, reloads the list. Loading, empty and error states share one text view, and any existing
 * rows are removed whenever it is shown.
 */
package com.fendeno.emilocker.distributor.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fendeno.emilocker.coreui.DeviceLabel;
import com.fendeno.emilocker.coreui.SessionListModel;
import com.fendeno.emilocker.coreui.SessionModel;
import com.fendeno.emilocker.distributor.R;
import com.fendeno.emilocker.distributor.api.RegisterDistributorModel;
import com.fendeno.emilocker.distributor.api.RetrofitClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists this distributor's logged-in devices and lets any device other than
 * the current one be logged out.
 */
public class SessionsActivity extends AppCompatActivity {

      private int distributorId;
      private String token;
      /**
       * Read once in onCreate and sent with each list request.
       */
      private String deviceLabel;

      private LinearLayout listContainer; // one row per session
      private TextView emptyView;          // shown for empty/error states

      // -------------------- lifecycle --------------------

      @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getSupportActionBar() != null) getSupportActionBar().hide();
            setContentView(R.layout.activity_simple_list);

            deviceLabel = DeviceLabel.get(this);
            // A missing key gives "0", and text that does not parse also gives 0; loadSessions
            // then treats 0 as signed out.
            try { distributorId = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("dis_id", "0")); } catch (Exception e) { distributorId = 0; }
            token = PreferenceManager.getDefaultSharedPreferences(this).getString("login_token", "");

            TextView title = findViewById(R.id.gch_action_title);
            // Each view is null-checked, so a layout without the title, back button or extra
            // action still works.
            if (title != null) title.setText("Logged-in devices");
            View back = findViewById(R.id.back_button);
            if (back != null) back.setOnClickListener(SessionsActivity.this::onBackClick);
            View extra = findViewById(R.id.gch_extra_action);
            if (extra != null) extra.setVisibility(View.GONE);

            listContainer = findViewById(R.id.list_container);
            emptyView = findViewById(R.id.empty_view);
      }

      /**
       * Loading here rather than in onCreate refreshes the list every time the screen returns to
       * the front.
       */
      @Override protected void onResume() {
            super.onResume();
            loadSessions();
      }

      private void onBackClick(View v) { finish(); }

      // -------------------- load + render --------------------

      private void loadSessions() {
            // Without a token or a positive id, no request is made.
            if (token == null || token.isEmpty() || distributorId <= 0) { showStatus("Please sign in again."); return; }
            showStatus("Loading…");

            RetrofitClient.getInstance().getApi().distributor_sessions(distributorId, token, deviceLabel)
                .enqueue(new Callback() {
                      @Override public void onResponse(Call c, Response r) {
                            SessionListModel body = (SessionListModel) r.body();
                            // A null body, a code other than 200 or a missing device list are all
                            // reported the same way.
                            if (body == null || body.getCode() != 200 || body.getDevices() == null) {
                                  showStatus("Couldn't load devices.");
                                  return;
                            }
                            showSessions(body.getDevices());
                      }
                      @Override public void onFailure(Call c, Throwable t) {
                            showStatus("Network error. Go back and retry.");
                      }
                });
      }

      private void showSessions(List<SessionModel> devices) {
            if (listContainer == null) return;
            // Old rows are removed first, so a reload does not stack duplicates.
            listContainer.removeAllViews();
            if (devices.isEmpty()) { showStatus("No active devices."); return; }
            emptyView.setVisibility(View.GONE);
            LayoutInflater inflater = LayoutInflater.from(this);
            for (SessionModel s : devices) {
                  // Inflated with attachToRoot false and added below, once its texts and buttons
                  // are set.
                  View row = inflater.inflate(R.layout.row_session, listContainer, false);
                  TextView name = row.findViewById(R.id.session_device);
                  TextView meta = row.findViewById(R.id.session_meta);
                  TextView current = row.findViewById(R.id.session_current);
                  TextView logout = row.findViewById(R.id.session_logout);

                  name.setText((s.getDeviceLabel() != null && !s.getDeviceLabel().isEmpty())
                      ? s.getDeviceLabel() : "Unknown device");

                  if (s.isCurrent()) {
                        // never offer to log out the current device
                        meta.setText("Active now");
                        current.setVisibility(View.VISIBLE);
                        logout.setVisibility(View.GONE);
                  } else {
                        // The sign-in time is appended only when it is present and non-empty;
                        // otherwise the text is just "Signed in".
                        meta.setText("Signed in" + (s.getCreatedAt() != null && !s.getCreatedAt().isEmpty()
                            ? " · " + s.getCreatedAt() : ""));
                        current.setVisibility(View.GONE);
                        logout.setVisibility(View.VISIBLE);
                        logout.setOnClickListener(v -> onLogoutClick(s, v));
                  }
                  listContainer.addView(row);
            }
      }

      /**
       * Replaces the list with a single message. The null checks let it run even if the layout
       * lacks either view.
       */
      private void showStatus(String msg) {
            if (listContainer != null) listContainer.removeAllViews();
            if (emptyView != null) {
                  emptyView.setVisibility(View.VISIBLE);
                  emptyView.setText(msg);
            }
      }

      private void onLogoutClick(SessionModel s, View v) {
            showLogoutConfirm(s);
      }

      // -------------------- force logout --------------------

      private void showLogoutConfirm(SessionModel s) {
            // A null label is shown as "this device". Cancel only closes the dialog.
            new AlertDialog.Builder(this)
                .setTitle("Log out device")
                .setMessage("Sign out \"" + (s.getDeviceLabel() == null ? "this device" : s.getDeviceLabel())
                    + "\"? It will be signed out on its next action.")
                .setPositiveButton("Log out", (d, w) -> onLogoutConfirmed(s, d, w))
                .setNegativeButton("Cancel", null)
                .show();
      }
      private void onLogoutConfirmed(SessionModel s, DialogInterface d, int w) {
            logoutSession(s.getId());
      }

      /**
       * Any response shows a toast — "Device logged out" when the code is "200", otherwise the
       * server message or the HTTP status when there is no body — and then reloads the list. A
       * network failure shows the error text and does not reload.
       */
      private void logoutSession(int sessionId) {
            RetrofitClient.getInstance().getApi().distributor_logout_session(distributorId, token, sessionId)
                .enqueue(new Callback() {
                      @Override public void onResponse(Call c, Response r) {
                            RegisterDistributorModel m = (RegisterDistributorModel) r.body();
                            Toast.makeText(SessionsActivity.this, m != null && "200".equals(m.getCode()) ? "Device logged out"
                                : "Failed: " + (m == null ? "HTTP " + r.code() : m.getMessage()), Toast.LENGTH_SHORT).show();
                            loadSessions(); // refresh the list
                      }
                      @Override public void onFailure(Call c, Throwable t) {
                            Toast.makeText(SessionsActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                      }
                });
      }
}
