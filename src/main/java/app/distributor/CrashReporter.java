/*
 * Reports uncaught exceptions to the service before the process goes down. installCrashHandler
 * wraps the current default handler. On a crash, the stack trace and app version are sent as a
 * JSON POST to Diag/log on a separate thread, and the crashing thread waits up to 4.5 seconds for
 * it. The exception then goes to the earlier handler, or the process exits with status 2 when
 * there was none.
 */
package app.distributor;

import android.content.Context;
import android.os.Build;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class CrashReporter {
    private static String toJsonString(String s) {
        if (s == null) {
            return "\"\"";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '\"': {
                    sb.append("\\\"");
                    break;
                }
                case '\\': {
                    sb.append("\\\\");
                    break;
                }
                case '\n': {
                    sb.append("\\n");
                    break;
                }
                case '\r': {
                    sb.append("\\r");
                    break;
                }
                case '\t': {
                    sb.append("\\t");
                    break;
                }
                default: {
                    if (ch < ' ') {
                        sb.append(String.format("\\u%04x", (int) ch));
                        break;
                    }
                    sb.append(ch);
                }
            }
        }
        sb.append("\"");
        return sb.toString();
    }

    public static void installCrashHandler(Context ctx) {
        // Each call wraps whatever handler is current at that moment, so the earlier one still
        // runs after the report.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, ex) -> CrashReporter.handleUncaughtException(ctx, prev, t, ex));
    }

    private static void handleUncaughtException(Context ctx, Thread.UncaughtExceptionHandler prev, Thread t, Throwable ex) {
        try {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String trace = sw.toString();
            String version = "";
            try {
                // If the lookup fails, version stays empty.
                version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            }
            catch (Exception exception) {
            }
            String v = version;
            // Give the report a short time to be sent before the process goes down.
            Thread sendThread = new Thread(() -> CrashReporter.sendCrashReport(v, trace));
            sendThread.start();
            // join returns after 4500 ms even if the send is still running; the send thread keeps
            // going while the earlier handler runs.
            sendThread.join(4500L);
        }
        catch (Exception exception) {
        }
        if (prev != null) {
            prev.uncaughtException(t, ex);
        } else {
            System.exit(2);
        }
    }

    private static void sendCrashReport(String version, String detail) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.serviceUrl() + "Diag/log").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            // Every value passes through toJsonString, so quotes or newlines in the trace cannot
            // break the body.
            String body = "{\"event\":\"dist_crash\",\"level\":\"error\",\"role\":\"distributor\",\"app_version\":" + CrashReporter.toJsonString(version) + ",\"android_ver\":" + CrashReporter.toJsonString(Build.VERSION.RELEASE) + ",\"device_model\":" + CrashReporter.toJsonString(Build.MANUFACTURER + " " + Build.MODEL) + ",\"detail\":" + CrashReporter.toJsonString(detail) + "}";
            OutputStream os = c.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            // Reading the response code makes the request complete; its value is ignored, and any
            // failure is dropped.
            c.getResponseCode();
            c.disconnect();
        }
        catch (Exception exception) {
        }
    }
}
