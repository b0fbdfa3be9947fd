/*
 * Caches the app's color resources in public static fields so that code can read them without a
 * Context. initColors must run before the fields are read; until then every field is 0. Only the
 * first call loads them: later calls return at once, even with another context or configuration.
 */
package app.distributor;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.fendeno.emilocker.distributor.R;

public abstract class ThemeColors {
    public static int primaryColor;
    public static int primaryDarkColor;
    public static int windowBackgroundColor;
    public static int cardColor;
    public static int cardColorAlt;
    public static int accentColor;
    public static int blockColor;
    public static int titleTextColor;
    public static int subtitleTextColor;
    public static int inactiveTabColor;
    public static int borderColor;
    public static int successColor;
    public static int screenBackgroundColor;
    public static int errorColor;
    public static int surfaceColor;
    public static int hintColor;
    public static int secondaryTextColor;
    /**
     * Set only after all fields are assigned, and nothing in this class clears it, so the colors
     * stay fixed for the life of the process.
     */
    private static boolean colorsLoaded;

    public static void initColors(Context ctx) {
        if (colorsLoaded) {
            return;
        }
        primaryColor = ContextCompat.getColor(ctx, R.color.primary);
        primaryDarkColor = ContextCompat.getColor(ctx, R.color.primary_dark);
        windowBackgroundColor = ContextCompat.getColor(ctx, R.color.window_background);
        cardColor = ContextCompat.getColor(ctx, R.color.card);
        // Reads the same card resource as cardColor, so the two fields hold one value.
        cardColorAlt = ContextCompat.getColor(ctx, R.color.card);
        accentColor = ContextCompat.getColor(ctx, R.color.accent);
        blockColor = ContextCompat.getColor(ctx, R.color.block);
        titleTextColor = ContextCompat.getColor(ctx, R.color.title_text);
        subtitleTextColor = ContextCompat.getColor(ctx, R.color.subtitle_text);
        inactiveTabColor = ContextCompat.getColor(ctx, R.color.tab_inactive);
        borderColor = ContextCompat.getColor(ctx, R.color.border);
        successColor = ContextCompat.getColor(ctx, R.color.success);
        screenBackgroundColor = ContextCompat.getColor(ctx, R.color.screen_background);
        errorColor = ContextCompat.getColor(ctx, R.color.error);
        surfaceColor = ContextCompat.getColor(ctx, R.color.surface);
        hintColor = ContextCompat.getColor(ctx, R.color.hint);
        secondaryTextColor = ContextCompat.getColor(ctx, R.color.secondary_text);
        colorsLoaded = true;
    }
}
