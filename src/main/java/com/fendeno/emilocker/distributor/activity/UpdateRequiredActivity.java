package com.fendeno.emilocker.distributor.activity;

import app.distributor.ThemeColors;
import app.distributor.UpdateChecker;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown by UpdateChecker when this build is blocked; the only way on is the update.
 */
public class UpdateRequiredActivity extends AppCompatActivity {

      @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ThemeColors.initColors(this);
            if (getSupportActionBar() != null) getSupportActionBar().hide();
            String message = getIntent().getStringExtra("message");
            String url = getIntent().getStringExtra("url");
            int pad = Math.round(24 * getResources().getDisplayMetrics().density);

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setPadding(pad, pad, pad, pad);
            root.setBackgroundColor(ThemeColors.windowBackgroundColor);

            TextView title = new TextView(this);
            title.setText("Update required");
            title.setTextSize(22);
            title.setTextColor(ThemeColors.titleTextColor);
            title.setGravity(Gravity.CENTER);
            root.addView(title);

            TextView text = new TextView(this);
            text.setText(message != null && !message.isEmpty() ? message
                : "This version is no longer supported. Please update the app to continue.");
            text.setTextColor(ThemeColors.subtitleTextColor);
            text.setGravity(Gravity.CENTER);
            text.setPadding(0, pad / 2, 0, pad);
            root.addView(text);

            Button update = new Button(this);
            update.setText("Update");
            update.setOnClickListener(v -> UpdateChecker.openStoreOrUrl(this, url));
            root.addView(update);
            setContentView(root);
      }

      /** Leaves the app rather than returning to the blocked screen. */
      @Override public void onBackPressed() {
            finishAffinity();
      }
}
