/*
 * Holds an app-start hook whose body is empty, so calling it does nothing.
 */
package app.distributor;

public abstract class LifecycleHooks {
    public static void onAppStart() {
    }
}
