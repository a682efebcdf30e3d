/*
 * Start runner, part of the stand-in for the app's servers: started by AppHost. Inside Robolectric (the
 * app's host) it starts the stand-in server on the data folder, launches the launcher activity as the host
 * does, lets the main looper and background work settle, follows the activities the app starts, and
 * prints each screen's visible texts.
 */
package com.dalvatra.iyuesai.stub;

import android.app.Activity;
import android.app.Dialog;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.view.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppHostRun {

    static final String DATA_DIR = "stub.dataDir";
    private static final int MAX_SCREENS = 5;
    // Counted in steps of about 50 ms of real time plus 100 ms of the main looper's clock (time read
    // inside the sandbox may follow the looper's clock, so steps are counted instead): ~15 s and ~3 s.
    private static final int SETTLE_STEPS = 300, QUIET_STEPS = 60;

    @Test
    public void start() throws Exception {
        String dir = System.getProperty(DATA_DIR, "stubs/server/data");
        StubServer server = StubServer.start(new File(dir)).useAsProxy();
        server.addImagePrefix(Setting.getServer(Setting.IMAGE_SERVER_KEY));
        giveLocation();
        System.out.println("[app-host] stand-in server on 127.0.0.1:" + server.port() + ", data " + dir);
        try {
            Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            for (int screen = 1; ; screen++) {
                Intent next = settle(server);
                show(activity);
                if (next == null || screen >= MAX_SCREENS) break;
                activity = launch(next);
            }
        } finally {
            server.stop();
        }
    }

    /** The device's part: location on, with a last known GPS fix (Beijing). */
    private static void giveLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Runs the main looper (fake clock) and lets real threads work until the app starts an activity,
     *  goes quiet (no task due, no request) for QUIET_STEPS, or SETTLE_STEPS pass. */
    private static Intent settle(StubServer server) throws InterruptedException {
        int seen = server.requests().size(), quiet = 0;
        for (int step = 0; step < SETTLE_STEPS; step++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                ShadowLooper.idleMainLooper();
                return next;
            }
            int count = server.requests().size();
            if (count != seen || !shadowOf(Looper.getMainLooper()).isIdle()) {
                seen = count;
                quiet = 0;
            } else if (++quiet > QUIET_STEPS) {
                break;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null) throw new IllegalStateException("started an implicit intent: " + intent);
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void show(Activity activity) {
        System.out.println("\n=== Screen: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            System.out.println("  --- dialog:");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("  --- latest toast: " + toast);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text.length() == 0 && view instanceof EditText && tv.getHint() != null) text = "[" + tv.getHint() + "]";
            if (text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + idName(view) + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
