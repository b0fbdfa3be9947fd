package com.fendeno.emilocker.coreui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fendeno.emilocker.distributor.R;

/**
 * Card dialog with an emoji icon, a title, a subtitle and up to two buttons, built in code.
 */
public class PremiumDialog {
    private final Activity activity;
    private final Dialog dialog;
    private final LinearLayout layout;
    private final TextView iconView;
    private final TextView titleView;
    private final TextView subtitleView;

    public PremiumDialog(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(24), dp(24), dp(24), dp(20));
        iconView = addText(34, R.color.title_text);
        titleView = addText(19, R.color.title_text);
        subtitleView = addText(14, R.color.subtitle_text);
        subtitleView.setPadding(0, dp(6), 0, dp(14));
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.bg_card_rounded));
        }
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView addText(float size, int colorRes) {
        TextView text = new TextView(activity);
        text.setTextSize(size);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(ContextCompat.getColor(activity, colorRes));
        layout.addView(text);
        return text;
    }

    private void addButton(String label, int colorRes, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(-1);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(activity, colorRes));
        background.setCornerRadius(dp(12));
        button.setBackground(background);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
        params.setMargins(0, dp(5), 0, dp(5));
        layout.addView(button, params);
    }

    public PremiumDialog icon(String icon) {
        iconView.setText(icon);
        return this;
    }

    public PremiumDialog title(String title) {
        titleView.setText(title);
        return this;
    }

    public PremiumDialog subtitle(String subtitle) {
        subtitleView.setText(subtitle);
        return this;
    }

    public void primary(String label, Runnable action) {
        addButton(label, R.color.primary, action);
    }

    public void secondary(String label, Runnable action) {
        addButton(label, R.color.subtitle_text, action);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
