/*
 * Runs under JUnit only to boot the app against the stub server and show its first screen. System
 * properties are set before any activity starts, so RetrofitClient reads the stub URL when its
 * singleton is first built. The launcher activity is found through the package manager, so it
 * follows the manifest. The main looper is then pumped for about a second, the decor view tree is
 * printed depth-first and the view is drawn into a PNG.
 */
package com.fendeno.emilocker.distributor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/**
 * Starts the app, not a test: the stub server on 127.0.0.1 (port -Dstub.port, default a free
 * one), the app's URL settings pointed at it, then the manifest's launcher activity under
 * Robolectric. Prints the texts on screen and writes target/screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads -Dstub.port, and 0 lets the server pick a free port.
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 0));
        // This must come before the first RetrofitClient.getInstance in this JVM, because the
        // singleton reads apiUrl only once, in its constructor.
        System.setProperty("distributor.api.url", server.apiUrl());
        System.setProperty("distributor.service.url", server.serviceUrl());
        System.out.println("Stub server: " + server.apiUrl() + " and " + server.serviceUrl());

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity returns null when the manifest declares no launcher activity, and the
        // next line would then throw.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // Running through visible() attaches the window so the decor view gets a size. A zero
        // width or height would make createBitmap throw.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        // 100 rounds of idle plus a 10ms sleep give network threads about a second. Retrofit
        // callbacks are posted to the main looper, so they only run when it is idled.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        System.out.println("Screen: " + cls.getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        // With the w360dp-h640dp-xhdpi qualifiers the bitmap is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
        server.stop();
    }

    /**
     * A hidden view stops the walk for its whole subtree, because isShown is false when the view
     * or any ancestor is not visible.
     */
    private static void print(View v) {
        if (!v.isShown()) return;
        // Tabs are printed from TabLayout's own list and its children are not visited, so each tab
        // appears once.
        if (v instanceof TabLayout) {
            TabLayout tabs = (TabLayout) v;
            for (int i = 0; i < tabs.getTabCount(); i++) System.out.println("  [tab] " + tabs.getTabAt(i).getText());
            return;
        }
        // EditText is tested before TextView because it is a TextView. Fields print their hint,
        // since they usually hold no text yet.
        if (v instanceof EditText) {
            System.out.println("  [field] " + ((EditText) v).getHint());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
