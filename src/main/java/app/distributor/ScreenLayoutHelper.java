/*
 * Builds the shared chrome of the app's screens: a status banner with close and home buttons,
 * edge-to-edge drawing with inset padding, a bottom navigation bar with tinted tabs, and a hidden
 * empty-state view. setupEdgeToEdge picks its inset listeners by whether the banner and the
 * bottom_nav view exist, so addStatusBanner must run first. The bottom_nav view takes the bottom
 * inset itself through applyTopInsetPadding, which setupBottomNav installs. Each navigation helper
 * starts its target with CLEAR_TOP and SINGLE_TOP and no transition, and the setup methods swallow
 * any Throwable.
 */
package app.distributor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fendeno.emilocker.distributor.R;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fendeno.emilocker.distributor.activity.MainScreenActivity;
import com.fendeno.emilocker.distributor.activity.MyRetailersActivity;

public abstract class ScreenLayoutHelper {
    /**
     * Finishes the current activity, so the close button returns to whatever screen lies below it.
     */
    private static void onBannerCloseClick(Activity activity, View view) {
        activity.finish();
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP, an existing
     * MainScreenActivity is brought forward and everything above it is finished, so repeated taps
     * do not stack copies. Passing 0, 0 to overridePendingTransition turns off the switch
     * animation.
     */
    private static void onBannerHomeClick(Activity activity, View view) {
        Intent intent = new Intent(activity, MainScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * The banner is added at index 0, so it is the first child of content. It gets the id
     * status_banner, which setupEdgeToEdge looks up. Call this before setupEdgeToEdge, or the
     * banner path there is not taken.
     */
    public static View addStatusBanner(Activity activity, ViewGroup content, String message) {
        // Inflating against content with attachToRoot false gives the banner layout params that
        // suit content without adding it; addView below does the adding.
        View banner = activity.getLayoutInflater().inflate(R.layout.layout_status_banner, content, false);
        // The id is set here, whatever the layout file declares, so setupEdgeToEdge can find the
        // banner by it.
        banner.setId(R.id.status_banner);
        TextView text = banner.findViewById(R.id.banner_title);
        // Each child is optional; a layout without the title, close or home view just lacks that
        // part.
        if (text != null) {
            text.setText(message);
        }
        View close = banner.findViewById(R.id.banner_close);
        if (close != null) {
            close.setOnClickListener(v -> ScreenLayoutHelper.onBannerCloseClick(activity, v));
        }
        View home = banner.findViewById(R.id.banner_home);
        if (home != null) {
            home.setOnClickListener(v -> ScreenLayoutHelper.onBannerHomeClick(activity, v));
        }
        content.addView(banner, 0);
        return banner;
    }

    /**
     * Does nothing when the view is absent; a null action gives a click that does nothing.
     */
    public static void bindClick(Activity activity, int id, Runnable action) {
        View v = activity.findViewById(id);
        if (v != null) {
            v.setOnClickListener(view -> ScreenLayoutHelper.onBoundViewClick(action, view));
        }
    }

    /**
     * Lets the window draw behind the system bars and pads the banner or the content by the insets.
     */
    public static void setupEdgeToEdge(Activity activity) {
        // Any Throwable is swallowed, and the steps done before it stay in effect.
        try {
            Window window = activity.getWindow();
            // With decor fitting off, the system no longer pads the content, so the listeners
            // installed below must apply every inset themselves.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            // These contrast setters exist from API 29 on; turning them off stops the system
            // drawing a scrim behind transparent bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.window_background)));
            View banner = activity.findViewById(R.id.status_banner);
            if (banner != null) {
                // Example: an action bar of 168 px and a 72 px status bar make the banner 240 px
                // tall, with 72 px of top padding, in applyTopInsets.
                int topPx = ScreenLayoutHelper.getActionBarHeight(activity);
                ViewCompat.setOnApplyWindowInsetsListener(banner, (v, i) -> ScreenLayoutHelper.applyTopInsets(topPx, v, i));
                // requestApplyInsets makes the new listener run even when insets were already
                // dispatched to this view.
                ViewCompat.requestApplyInsets(banner);
                View content = activity.findViewById(android.R.id.content);
                // When the bottom_nav view is present, applyTopInsetPadding pads it for the bottom
                // inset. Padding content as well would double the gap.
                if (content != null && activity.findViewById(R.id.bottom_nav) == null) {
                    ViewCompat.setOnApplyWindowInsetsListener(content, (v, i) -> ScreenLayoutHelper.applyBottomInsets(v, i));
                    ViewCompat.requestApplyInsets(content);
                }
            } else {
                // Without a banner, content itself is padded on every side through
                // applyContentInsets.
                View content = activity.findViewById(android.R.id.content);
                if (content == null) {
                    return;
                }
                ViewCompat.setOnApplyWindowInsetsListener(content, (v, i) -> ScreenLayoutHelper.applyContentInsets(activity, v, i));
                ViewCompat.requestApplyInsets(content);
            }
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Builds a centered vertical column of icon, title, message and an optional button, sized in
     * dp times the screen density. Example: at density 2.0 the side and bottom padding is 48 px,
     * the top padding 80 px and the icon circle 192 px. The button is added only when actionLabel
     * is not null.
     */
    public static View createEmptyStateView(Activity activity, int iconRes, String title, String msg, String actionLabel, Runnable action) {
        float d = activity.getResources().getDisplayMetrics().density;
        int brand = ContextCompat.getColor(activity, R.color.primary);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        // pad also serves as the icon's inner padding inside its circle.
        int pad = (int)(d * 24.0f);
        col.setPadding(pad, (int)(40.0f * d), pad, pad);
        ImageView icon = new ImageView(activity);
        int circle = (int)(d * 96.0f);
        icon.setBackgroundResource(R.drawable.bg_circle);
        icon.setPadding(pad, pad, pad, pad);
        icon.setImageResource(iconRes);
        icon.setColorFilter(brand);
        col.addView(icon, new LinearLayout.LayoutParams(circle, circle));
        TextView tvTitle = new TextView(activity);
        tvTitle.setText(title);
        tvTitle.setTextSize(17.0f);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.title_text));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.topMargin = (int)(d * 18.0f);
        col.addView(tvTitle, tp);
        TextView tvMsg = new TextView(activity);
        tvMsg.setText(msg);
        tvMsg.setTextSize(13.0f);
        tvMsg.setGravity(Gravity.CENTER);
        tvMsg.setTextColor(ContextCompat.getColor(activity, R.color.subtitle_text));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mp.topMargin = (int)(d * 6.0f);
        col.addView(tvMsg, mp);
        if (actionLabel != null) {
            Button btn = new Button(activity);
            btn.setText(actionLabel);
            btn.setAllCaps(false);
            btn.setTextColor(Color.WHITE);
            btn.setBackgroundTintList(ColorStateList.valueOf(brand));
            btn.setOnClickListener(v -> ScreenLayoutHelper.onEmptyStateActionClick(action, v));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bp.topMargin = (int)(20.0f * d);
            col.addView(btn, bp);
        }
        // The view is returned hidden and unattached; the caller adds it and makes it visible.
        col.setVisibility(View.GONE);
        return col;
    }

    /**
     * The tab whose clickable id equals activeId gets the primary color, and the other two get
     * tab_inactive. Example: R.id.bnav_retailer lights the retailers tab, while an id matching
     * none of the three leaves all of them inactive. The menu_shortcut item is not tinted here.
     */
    public static void updateTabSelection(Activity activity, int activeId) {
        int active = ContextCompat.getColor(activity, R.color.primary);
        int inactive = ContextCompat.getColor(activity, R.color.tab_inactive);
        ScreenLayoutHelper.tintTabColors(activity, R.id.tab_home_icon, R.id.tab_home_text, activeId == R.id.menu_dashboard ? active : inactive);
        ScreenLayoutHelper.tintTabColors(activity, R.id.tab_retailers_icon, R.id.tab_retailers_text, activeId == R.id.bnav_retailer ? active : inactive);
        ScreenLayoutHelper.tintTabColors(activity, R.id.tab_profile_icon, R.id.tab_profile_text, activeId == R.id.menu_account ? active : inactive);
    }

    // Falls back to 56dp when the theme does not resolve an action bar size.
    private static int getActionBarHeight(Activity activity) {
        TypedValue tv = new TypedValue();
        // Example: 56dp at density 3.0 gives 168 px.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return (int)(56.0f * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Either view may be absent; the missing one is skipped.
     */
    private static void tintTabColors(Activity activity, int iconId, int textId, int color) {
        ImageView iv = activity.findViewById(iconId);
        if (iv != null) {
            iv.setColorFilter(color);
        }
        TextView tv = activity.findViewById(textId);
        if (tv != null) {
            tv.setTextColor(color);
        }
    }

    private static void openHomeScreen(Activity activity) {
        // Same intent as the banner's home button: an existing MainScreenActivity comes forward
        // and everything above it is finished.
        Intent i = new Intent(activity, MainScreenActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * The retailers tab and the menu_shortcut item both open the same screen through
     * openMyRetailers.
     */
    private static void openRetailersFromTab(Activity activity) {
        ScreenLayoutHelper.openMyRetailers(activity);
    }

    private static void openRetailersFromMenu(Activity activity) {
        ScreenLayoutHelper.openMyRetailers(activity);
    }

    private static void openProfile(Activity activity) {
        Intent i = new Intent(activity, MainScreenActivity.class);
        // With SINGLE_TOP, an existing MainScreenActivity that ends up on top receives this extra
        // through onNewIntent instead of being recreated.
        i.putExtra("open_profile", true);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Installed on the bottom_nav view. Left and right padding become 0, top goes back to the
     * topPx captured at install, and bottom takes the system bar inset, so a 48 px navigation bar
     * gives 48 px of bottom padding.
     */
    private static WindowInsetsCompat applyInsetPadding(View view, int topPx, View v, WindowInsetsCompat insets) {
        view.setPadding(0, topPx, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
        return insets;
    }

    /**
     * Sets, rather than adds to, the banner's height and top padding on each dispatch, so repeated
     * insets do not stack. Display cutouts count with the bars, so a cutout taller than the status
     * bar raises the top inset.
     */
    private static WindowInsetsCompat applyTopInsets(int topPx, View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = topPx + bars.top;
        view.setLayoutParams(lp);
        view.setPadding(bars.left, bars.top, bars.right, 0);
        return insets;
    }

    /**
     * Only the bottom padding is replaced; the other three sides keep their current values.
     */
    private static WindowInsetsCompat applyBottomInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bars.bottom);
        return insets;
    }

    /**
     * All four sides are replaced on each dispatch, so any padding that content has from its
     * layout is overwritten.
     */
    private static WindowInsetsCompat applyContentInsets(Activity activity, View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // The bottom inset is dropped when the bottom_nav view exists, because that view takes it.
        view.setPadding(bars.left, bars.top, bars.right, activity.findViewById(R.id.bottom_nav) != null ? 0 : bars.bottom);
        return insets;
    }

    private static void onEmptyStateActionClick(Runnable action, View view) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * An existing MyRetailersActivity comes forward with the screens above it finished, instead of
     * a new copy being stacked.
     */
    private static void openMyRetailers(Activity activity) {
        Intent i = new Intent(activity, MyRetailersActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Pads the bottom_nav view, not the top of the screen: its top padding stays at the layout
     * value and its bottom follows the system bar inset. Does nothing without bottom_nav.
     */
    public static void applyTopInsetPadding(Activity activity) {
        try {
            View root = activity.findViewById(R.id.bottom_nav);
            if (root == null) {
                return;
            }
            // Read once, before the listener exists, so each dispatch restores the layout's own
            // top padding.
            int topPx = root.getPaddingTop();
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, i) -> ScreenLayoutHelper.applyInsetPadding(root, topPx, v, i));
            ViewCompat.requestApplyInsets(root);
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Does nothing if the bottom_nav view is absent. Tab ids missing from the layout are simply not
     * bound.
     */
    public static void setupBottomNav(Activity activity, int activeTabId) {
        try {
            View bottomNav = activity.findViewById(R.id.bottom_nav);
            if (bottomNav == null) {
                return;
            }
            // Inset padding comes first, then the four click bindings, then the tint for
            // activeTabId.
            ScreenLayoutHelper.applyTopInsetPadding(activity);
            ScreenLayoutHelper.bindClick(activity, R.id.menu_dashboard, () -> ScreenLayoutHelper.openHomeScreen(activity));
            ScreenLayoutHelper.bindClick(activity, R.id.bnav_retailer, () -> ScreenLayoutHelper.openRetailersFromTab(activity));
            ScreenLayoutHelper.bindClick(activity, R.id.menu_shortcut, () -> ScreenLayoutHelper.openRetailersFromMenu(activity));
            ScreenLayoutHelper.bindClick(activity, R.id.menu_account, () -> ScreenLayoutHelper.openProfile(activity));
            ScreenLayoutHelper.updateTabSelection(activity, activeTabId);
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * A null action is ignored.
     */
    private static void onBoundViewClick(Runnable action, View view) {
        if (action != null) {
            action.run();
        }
    }
}
