package app.distributor;

import android.content.Context;

/**
 * Process start-up work, run from the first screen after login.
 */
public abstract class AppBootstrap {
    private static boolean started;

    /**
     * Runs once per process; later calls do nothing.
     */
    public static synchronized void init(Context ctx) {
        if (started) {
            return;
        }
        started = true;
        Context app = ctx.getApplicationContext();
        ThemeColors.initColors(app);
        CrashReporter.installCrashHandler(app);
        LifecycleHooks.onAppStart();
    }
}
