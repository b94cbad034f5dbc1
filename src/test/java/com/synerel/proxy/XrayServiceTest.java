/*
 * Runs XrayService end to end with the core from the stubs directory and Robolectric's
 * VpnService.Builder shadow. connect starts the service with LINK and waits until the core logs
 * its tun line. Tests then read the written config.json and geo files, the connected flag, the
 * last broadcast and the foreground notification. Other tests end the core with a STOP intent,
 * with onRevoke or with a second start, and watch the core Process read from the service's private
 * proc field. The receiver registered in setUp keeps the last VPN_STATE_CHANGED intent in state.
 */
package com.synerel.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class XrayServiceTest {

    /**
     * The query carries sid, pbk and a percent-encoded spx, and connectSmart expects the config to
     * hold the decoded "/p?q".
     */
    static final String LINK = "vless://uid@srv.example.com:8443?sid=ab&pbk=KEY&spx=%2Fp%3Fq#x";

    private Intent state;
    private ServiceController<XrayService> service;

    /**
     * Builds the service the way the system would: create, then one startCommand with start id 1.
     * XrayServiceErrorsTest uses it too.
     */
    static ServiceController<XrayService> start(String link, boolean global) {
        return Robolectric.buildService(XrayService.class, new Intent()
                .putExtra("subscription_url", link).putExtra("global_mode", global)).create().startCommand(0, 1);
    }

    @Before
    public void setUp() {
        XrayService.clearXrayLog();
        Start.install();
        // LocalBroadcastManager is per application, so this receiver sees the service's
        // broadcasts, and state holds only the latest one.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { state = i; }
        }, new IntentFilter("VPN_STATE_CHANGED"));
    }

    @After
    public void tearDown() { service.destroy(); }

    private XrayService connect(boolean global) throws Exception {
        service = start(LINK, global);
        // Start.await polls for up to 10 s for the core's startup line with the tun fd and the
        // server's host and port, then idles the main looper.
        assertTrue(Start.await(() -> XrayService.getXrayLog().contains("[xray] tun fd=0, vless srv.example.com:8443")));
        return service.get();
    }

    private String config(XrayService s) throws Exception {
        return Files.readString(new File(s.getFilesDir(), "config.json").toPath());
    }

    @Test
    public void connectSmart() throws Exception {
        XrayService s = connect(false);
        String cfg = config(s);
        // In smart mode the host, port, user id, server name, sid, pbk, decoded spx and a geoip:cn
        // rule must all appear in the config.
        for (String v : new String[]{"\"address\": \"srv.example.com\"", "\"port\": 8443", "\"uid\"",
                "\"serverName\": \"srv.example.com\"", "\"ab\"", "\"KEY\"", "\"/p?q\"", "geoip:cn"})
            assertTrue(v, cfg.contains(v));
        assertTrue(new File(s.getFilesDir(), "geoip.dat").exists() && new File(s.getFilesDir(), "geosite.dat").exists());
        assertTrue(XrayService.isConnected());
        assertTrue(state.getBooleanExtra("connected", false));
        // The foreground notification's content intent must open MainActivity.
        Intent open = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void connectGlobal() throws Exception {
        XrayService s = connect(true);
        // Global mode writes no routing section and copies no geo files.
        assertFalse(config(s).contains("routing"));
        assertFalse(new File(s.getFilesDir(), "geoip.dat").exists());
    }

    @Test
    public void stopEndsXray() throws Exception {
        // A second start command, with start id 2, delivers the STOP action.
        assertStops(s -> service.withIntent(new Intent("STOP")).startCommand(0, 2));
    }

    @Test
    public void revokeEndsXray() throws Exception {
        assertStops(XrayService::onRevoke);
    }

    @Test
    public void reconnectEndsOldXray() throws Exception {
        XrayService s = connect(true);
        // Holds the first core's Process so the test can check that it exits after the restart.
        Process old = ReflectionHelpers.getField(s, "proc");
        XrayService.clearXrayLog();
        // Restarting with the same intent and no STOP must end the old core and start a new one,
        // and the service must not stop itself.
        service.startCommand(0, 2);
        assertTrue(old.waitFor(5, TimeUnit.SECONDS));
        assertTrue(Start.await(() -> XrayService.getXrayLog().contains("[xray] tun")));
        assertTrue(XrayService.isConnected() && ReflectionHelpers.<Process>getField(s, "proc").isAlive());
        assertFalse(shadowOf(s).isStoppedBySelf());
    }

    private void assertStops(Consumer<XrayService> stop) throws Exception {
        XrayService s = connect(true);
        Process xray = ReflectionHelpers.getField(s, "proc");
        stop.accept(s);
        assertTrue(xray.waitFor(5, TimeUnit.SECONDS));
        // Runs what was posted to the main thread, such as the state change and stopSelf, before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(XrayService.isConnected());
        // The default is true, so a broadcast without the extra also fails the check.
        assertFalse(state.getBooleanExtra("connected", true));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
