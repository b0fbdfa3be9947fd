/*
 * Shows the distributor's key-transfer history in a screen built entirely in code: a filter bar,
 * an empty-state text and a list that takes the remaining height. The From and To buttons open
 * date pickers, which store yyyy-MM-dd strings in fromDate and toDate. Apply sends these, with the
 * token and distributor id read from default shared preferences, to the key-transfer request.
 * Clear resets both dates to empty strings and reloads. One load also runs at the end of onCreate.
 */
package com.fendeno.emilocker.distributor.activity;

import app.distributor.ScreenLayoutHelper;
import app.distributor.ThemeColors;

import adapters.HistoryAdapter;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.distributor.R;
import com.fendeno.emilocker.distributor.api.LicensesHistoryModel;
import com.fendeno.emilocker.distributor.api.RetrofitClient;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Distributor: key transfers by date range, with the layout built in code. */
public class ReportsActivity extends AppCompatActivity {

      private RecyclerView historyList;
      private TextView emptyText;

      private Button fromButton;

      private Button toButton;

      /**
       * Empty until a date is picked, and empty again after Clear. The string is sent exactly as
       * stored.
       */
      private String fromDate = "";
      private String toDate   = "";

      private String token;
      private int distributorId;

      /**
       * Width 0 with weight 1 gives each of the four buttons an equal share of the bar.
       */
      private Button makeRangeButton(String label) {
            Button b = new Button(this);
            b.setText(label);
            b.setAllCaps(false);
            b.setTextSize(13);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            p.setMargins(toPx(3), 0, toPx(3), 0);
            b.setLayoutParams(p);
            return b;
      }

      private LinearLayout buildFilterBar() {
            LinearLayout bar = new LinearLayout(this);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setPadding(toPx(10), toPx(10), toPx(10), toPx(6));
            fromButton = makeRangeButton("From");
            toButton = makeRangeButton("To");
            Button apply = makeRangeButton("Apply");
            Button clear = makeRangeButton("Clear");
            fromButton.setOnClickListener(ReportsActivity.this::onFromClick);
            toButton.setOnClickListener(ReportsActivity.this::onToClick);
            apply.setOnClickListener(ReportsActivity.this::onApplyClick);
            clear.setOnClickListener(ReportsActivity.this::onClearClick);
            bar.addView(fromButton);
            bar.addView(toButton);
            bar.addView(apply);
            bar.addView(clear);
            return bar;
      }

      /** dp -> px. */
      private int toPx(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

      private void onFromClick(View v) { showDatePicker(true); }
      private void onToClick(View v) { showDatePicker(false); }
      private void onApplyClick(View v) { loadKeyTransfers(); }
      /**
       * Clears both bounds and their labels, then reloads right away with empty dates.
       */
      private void onClearClick(View v) {
            fromDate = ""; toDate = "";
            fromButton.setText("From"); toButton.setText("To");
            loadKeyTransfers();
      }

      /**
       * DatePicker months start at 0, so one is added. For example, month index 0 and day 7 give
       * "-01-07" after the year. Locale.US keeps the digits in ASCII.
       */
      private void onDatePicked(boolean isFrom, DatePicker v, int y, int m, int d) {
            String ymd = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
            if (isFrom) { fromDate = ymd; fromButton.setText(ymd); }
            else        { toDate = ymd;   toButton.setText(ymd); }
      }

      /**
       * Each call creates and shows its own loader, and both callbacks cancel it.
       */
      private void loadKeyTransfers() {
            AppLoader loader = new AppLoader(this, getResources().getString(R.string.please_wait));
            loader.show();
            RetrofitClient.getInstance().getApi().distributor_key_transfers(token, distributorId, fromDate, toDate)
                .enqueue(new Callback() {
                      private void onTransferClick(int position) { }
                      @Override public void onResponse(Call call, Response response) {
                            loader.cancel();
                            LicensesHistoryModel model = (LicensesHistoryModel) response.body();
                            // A null body or a null history list is treated like an empty result.
                            List items = (model != null) ? model.getHistory() : null;
                            if (items == null || items.isEmpty()) {
                                  emptyText.setText("No key transfers for this range.");
                                  emptyText.setVisibility(View.VISIBLE);
                                  // Removing the adapter clears rows from an earlier range.
                                  historyList.setAdapter(null);
                            } else {
                                  historyList.setAdapter(new HistoryAdapter(ReportsActivity.this, items,
                                      position -> onTransferClick(position)));
                                  emptyText.setVisibility(View.GONE);
                            }
                      }

                      // On failure only the message is shown; the adapter is not touched, so
                      // earlier rows stay in the list.
                      @Override public void onFailure(Call call, Throwable t) {
                            loader.cancel();
                            emptyText.setText("Couldn't load. Check your connection.");
                            emptyText.setVisibility(View.VISIBLE);
                      }
                });
      }

      /**
       * The picker opens on today's date.
       */
      private void showDatePicker(boolean isFrom) {
            Calendar c = Calendar.getInstance();
            new DatePickerDialog(this, (v, y, m, d) -> onDatePicked(isFrom, v, y, m, d),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
      }

      @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ThemeColors.initColors(this);
            if (getSupportActionBar() != null) getSupportActionBar().hide();
            // The distributor id is stored as a string; a missing key gives "0", and text that
            // does not parse also gives 0.
            try { distributorId = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("dis_id", "0")); } catch (Exception e) { distributorId = 0; }
            token = PreferenceManager.getDefaultSharedPreferences(this).getString("login_token", "");

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(ThemeColors.screenBackgroundColor);

            root.addView(buildFilterBar());

            emptyText = new TextView(this);
            emptyText.setText("No key transfers yet.");
            emptyText.setTextColor(ThemeColors.subtitleTextColor);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setPadding(toPx(20), toPx(40), toPx(20), toPx(20));
            emptyText.setVisibility(View.GONE);
            root.addView(emptyText);

            historyList = new RecyclerView(this);
            historyList.setLayoutManager(new LinearLayoutManager(this));
            // Height 0 with weight 1 makes the list fill the space left below the filter bar and
            // the empty text.
            root.addView(historyList, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

            ScreenLayoutHelper.addStatusBanner(this, root, "Key History");
            setContentView(root);
            ScreenLayoutHelper.setupEdgeToEdge(ReportsActivity.this);
            // The first load runs with both dates empty.
            loadKeyTransfers();
      }
}
