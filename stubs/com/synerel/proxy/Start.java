package com.synerel.proxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app in Robolectric as a user runs it, playing the user and the system.
 * mvn -q test -Dtest=Start -Dlink='vless://...' -Dglobal=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The installer: the xray core (its stand-in) lies in stubs/. */
    static void install() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs").getAbsolutePath();
    }

    /** Waits up to 10 s for the worker thread, then runs what it posted to the main thread. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The user types the link, sets the mode, taps Connect and grants the VPN permission. */
    static void connect(Activity a, String link, boolean global) {
        ((EditText) a.findViewById(R.id.url)).setText(link);
        ((CheckBox) a.findViewById(R.id.global)).setChecked(global);
        a.findViewById(R.id.connect).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
    }

    /** The status line and the log. */
    static String screen(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) a.findViewById(R.id.status)).getText() + "\n"
                + ((TextView) a.findViewById(R.id.log)).getText();
    }

    @Test
    public void run() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowApplication app = shadowOf(a.getApplication());
        install();
        connect(a, System.getProperty("link", ""), Boolean.getBoolean("global"));

        // the system hands the started intents to one XrayService
        ServiceController<XrayService> service =
                Robolectric.buildService(XrayService.class, app.getNextStartedService()).create().startCommand(0, 1);
        await(() -> XrayService.getXrayLog().contains("[xray]") || !XrayService.getLastError().isEmpty());
        System.out.println("===== screen =====\n" + screen(a));

        a.findViewById(R.id.stop).performClick();
        service.withIntent(app.getNextStartedService()).startCommand(0, 2);
        Thread.sleep(500);
        System.out.println("===== after Stop =====\n" + screen(a));
    }
}
