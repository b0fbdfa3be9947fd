package app.distributor;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Process-wide color cache. Every field is 0 until initColors runs.
 */
public abstract class ThemeColors {
    public static int primaryColor;
    public static int primaryDarkColor;
    public static int windowBackgroundColor;
    public static int cardColor;
    public static int cardColorAlt;
    public static int accentColor;
    public static int dividerColor;
    public static int titleTextColor;
    public static int subtitleTextColor;
    public static int inactiveTabColor;
    public static int borderColor;
    public static int successColor;
    public static int warningColor;
    public static int errorColor;
    public static int surfaceColor;
    public static int hintColor;
    public static int secondaryTextColor;
    private static boolean colorsLoaded;

    /**
     * Loads only on the first call. Later calls, even with a context whose theme or night mode
     * differs, keep the first values.
     */
    public static void initColors(Context ctx) {
        if (colorsLoaded) {
            return;
        }
        primaryColor = ContextCompat.getColor(ctx, 2131099762);
        primaryDarkColor = ContextCompat.getColor(ctx, 2131099765);
        windowBackgroundColor = ContextCompat.getColor(ctx, 2131099759);
        cardColor = ContextCompat.getColor(ctx, 2131099751);
        cardColorAlt = ContextCompat.getColor(ctx, 2131099751);
        accentColor = ContextCompat.getColor(ctx, 2131099767);
        dividerColor = ContextCompat.getColor(ctx, 2131099756);
        titleTextColor = ContextCompat.getColor(ctx, 2131099772);
        subtitleTextColor = ContextCompat.getColor(ctx, 2131099773);
        inactiveTabColor = ContextCompat.getColor(ctx, 2131099771);
        borderColor = ContextCompat.getColor(ctx, 2131099755);
        successColor = ContextCompat.getColor(ctx, 2131099769);
        warningColor = ContextCompat.getColor(ctx, 2131099754);
        errorColor = ContextCompat.getColor(ctx, 2131099766);
        surfaceColor = ContextCompat.getColor(ctx, 2131099753);
        hintColor = ContextCompat.getColor(ctx, 2131099768);
        secondaryTextColor = ContextCompat.getColor(ctx, 2131099757);
        colorsLoaded = true;
    }
}
