package com.fendeno.emilocker.distributor.activity;

import app.distributor.CustomerIdFormatter;
import app.distributor.ScreenLayoutHelper;
import app.distributor.ThemeColors;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fendeno.emilocker.distributor.R;
import com.fendeno.emilocker.distributor.api.RetailerDeviceModel;
import com.fendeno.emilocker.distributor.api.RetailerDevicesModel;
import com.fendeno.emilocker.distributor.api.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** One retailer's enrolled devices, opened from a row of MyRetailersActivity. */
public class DevicesActivity extends AppCompatActivity {

      private LinearLayout listContainer;
      private TextView emptyText;

      /** dp -> px. */
      private int toPx(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

      private void showStatus(String msg) {
            listContainer.removeAllViews();
            emptyText.setText(msg);
            emptyText.setVisibility(View.VISIBLE);
      }

      private void addRow(RetailerDeviceModel device) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_card_rounded));
            row.setPadding(toPx(14), toPx(10), toPx(14), toPx(10));
            TextView label = new TextView(this);
            label.setText(CustomerIdFormatter.formatCustomerLabel(device.getCustId()));
            label.setTextSize(15);
            label.setTextColor(ThemeColors.titleTextColor);
            row.addView(label);
            TextView detail = new TextView(this);
            detail.setText((device.getModel() == null ? "" : device.getModel())
                + (device.getAddedDate() == null ? "" : "  ·  " + device.getAddedDate()));
            detail.setTextColor(ThemeColors.subtitleTextColor);
            row.addView(detail);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(toPx(10), toPx(5), toPx(10), toPx(5));
            listContainer.addView(row, p);
      }

      private void loadDevices() {
            int distributorId;
            try { distributorId = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("dis_id", "0")); } catch (Exception e) { distributorId = 0; }
            String token = PreferenceManager.getDefaultSharedPreferences(this).getString("login_token", "");
            RetrofitClient.getInstance().getApi().retailer_devices(distributorId, token, getIntent().getStringExtra("retailer_id"))
                .enqueue(new Callback<RetailerDevicesModel>() {
                      @Override public void onResponse(Call<RetailerDevicesModel> call, Response<RetailerDevicesModel> response) {
                            RetailerDevicesModel body = response.body();
                            if (body == null || body.getCode() != 200 || body.getDevices() == null) {
                                  showStatus(body != null && body.getMessage() != null ? body.getMessage() : "Couldn't load devices.");
                            } else if (body.getDevices().isEmpty()) {
                                  showStatus("No devices enrolled yet.");
                            } else {
                                  emptyText.setVisibility(View.GONE);
                                  listContainer.removeAllViews();
                                  for (RetailerDeviceModel device : body.getDevices()) addRow(device);
                            }
                      }

                      @Override public void onFailure(Call<RetailerDevicesModel> call, Throwable t) {
                            showStatus("Couldn't load. Check your connection.");
                      }
                });
      }

      @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ThemeColors.initColors(this);
            if (getSupportActionBar() != null) getSupportActionBar().hide();

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(ThemeColors.screenBackgroundColor);

            emptyText = new TextView(this);
            emptyText.setTextColor(ThemeColors.subtitleTextColor);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setPadding(toPx(20), toPx(40), toPx(20), toPx(20));
            emptyText.setVisibility(View.GONE);
            root.addView(emptyText);

            ScrollView scroll = new ScrollView(this);
            listContainer = new LinearLayout(this);
            listContainer.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(listContainer);
            root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

            String name = getIntent().getStringExtra("retailer_name");
            ScreenLayoutHelper.addStatusBanner(this, root, name != null ? name : "Devices");
            setContentView(root);
            ScreenLayoutHelper.setupEdgeToEdge(this);
            loadDevices();
      }
}
