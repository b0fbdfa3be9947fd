/*
 * Keeps a remote app configuration. A background fetch from the service's Config/app endpoint
 * stores the raw JSON body in default shared preferences under app_config_json, and the readers
 * parse that cached string on every call. Readers never touch the network, so they see the last
 * body that parsed, or their fallbacks before any fetch has succeeded. Settings come from the
 * settings object, and force-update data comes from a distributor block under force_update, at the
 * root or inside settings.
 */
package app.distributor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public abstract class AppConfig {
    /**
     * The service base URL: the system property "distributor.service.url", else the production
     * host.
     */
    static String serviceUrl() {
        return System.getProperty("distributor.service.url", "https://service.example/api/v2/");
    }

    /**
     * Blocking network call, run on the worker thread that refreshConfigAsync starts. A non-200
     * response or any exception leaves the cached config as it was.
     */
    private static void fetchConfig(Context ctx, Runnable after) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(serviceUrl() + "Config/app").openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() == 200) {
                String line;
                StringBuilder body = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                    while ((line = br.readLine()) != null) {
                        // readLine drops line breaks, so the lines are joined without them; JSON
                        // needs none between tokens.
                        body.append(line);
                    }
                }
                String json = body.toString();
                // Only a body that parses as JSON is cached.
                new JSONObject(json);
                // apply updates the in-memory preferences at once and writes to disk later, so
                // readers see the new body straight away.
                PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("app_config_json", json).apply();
            }
        }
        catch (Exception exception) {
        }
        finally {
            if (c != null) {
                try {
                    c.disconnect();
                }
                catch (Throwable throwable) {
                }
            }
        }
        // The callback is posted to the main thread whether or not the fetch succeeded.
        if (after != null) {
            new Handler(Looper.getMainLooper()).post(after);
        }
    }

    /**
     * Returns the key's value when optInt can read it as a number; otherwise it tries a trimmed
     * string parse, and a missing key or text such as "abc" gives fallback.
     */
    private static int readIntSetting(JSONObject o, String key, int fallback) {
        int direct = o.optInt(key, Integer.MIN_VALUE);
        if (direct != Integer.MIN_VALUE) {
            return direct;
        }
        try {
            return Integer.parseInt(o.optString(key, "").trim());
        }
        catch (Exception ignored) {
            return fallback;
        }
    }

    public static String getSetting(Context ctx, String key, String fallback) {
        try {
            String json = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getString("app_config_json", "");
            // Strings under 3 characters, including the empty default, count as no cached config.
            if (json == null || json.length() < 3) {
                return fallback;
            }
            JSONObject s = new JSONObject(json).optJSONObject("settings");
            if (s == null) {
                return fallback;
            }
            // optString turns non-string values into text, so a setting stored as the number 1
            // reads as "1"; an empty string is replaced by fallback.
            String v = s.optString(key, fallback);
            return v == null || v.isEmpty() ? fallback : v;
        }
        catch (Exception e) {
            return fallback;
        }
    }

    public static ForceUpdateInfo readForceUpdate(Context ctx) {
        String json = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getString("app_config_json", "");
        return AppConfig.parseForceUpdate(json);
    }

    /**
     * Returns null for a missing or short string, for unparsable JSON, or when no force_update
     * object or distributor block is found.
     */
    static ForceUpdateInfo parseForceUpdate(String json) {
        try {
            if (json == null || json.length() < 3) {
                return null;
            }
            JSONObject root = new JSONObject(json);
            // The root-level force_update wins; settings.force_update is read only when the root
            // has none.
            JSONObject f = root.optJSONObject("force_update");
            if (f == null) {
                JSONObject s = root.optJSONObject("settings");
                if (s != null) {
                    f = s.optJSONObject("force_update");
                }
            }
            if (f == null) {
                return null;
            }
            JSONObject block = f.optJSONObject("distributor");
            if (block == null) {
                return null;
            }
            // Missing version fields become 0 and missing texts become empty strings.
            return new ForceUpdateInfo(AppConfig.readIntSetting(block, "min_app_version", 0), AppConfig.readIntSetting(block, "latest_app_version", 0), block.optString("update_message", ""), block.optString("update_url", ""));
        }
        catch (Exception e) {
            return null;
        }
    }

    public static void refreshConfigAsync(Context ctx, Runnable onDone) {
        // The application context is handed to the thread so that it does not hold the calling
        // activity.
        Context app = ctx.getApplicationContext();
        new Thread(() -> AppConfig.fetchConfig(app, onDone)).start();
    }

    public static boolean isSelfRegisterEnabled(Context ctx) {
        // Only the exact text "1" enables it; a missing setting falls back to "0".
        return "1".equals(AppConfig.getSetting(ctx, "app_self_register", "0"));
    }

    /**
     * Immutable result of parseForceUpdate; a minAppVersion of 0 makes UpdateChecker treat the
     * info as absent.
     */
    public static final class ForceUpdateInfo {
        public final int minAppVersion;
        public final int latestAppVersion;
        public final String updateMessage;
        public final String updateUrl;

        ForceUpdateInfo(int min, int latest, String msg, String url) {
            this.minAppVersion = min;
            this.latestAppVersion = latest;
            this.updateMessage = msg;
            this.updateUrl = url;
        }
    }
}
