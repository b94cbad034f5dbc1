/*
 * Drives MainActivity under Robolectric and checks three things. Connecting with a link and global
 * mode must start XrayService with those extras, Stop must send a STOP intent, and a state
 * broadcast must reach the status line.
 */
package com.synerel.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void connectStopAndStatus() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowApplication app = shadowOf(a.getApplication());

        // Start.connect also returns RESULT_OK for the consent activity it finds started, so the
        // service start comes from onActivityResult.
        Start.connect(a, "vless://id@host:443", true);
        Intent start = app.getNextStartedService();
        assertEquals(XrayService.class.getName(), start.getComponent().getClassName());
        assertEquals("vless://id@host:443", start.getStringExtra("subscription_url"));
        assertTrue(start.getBooleanExtra("global_mode", false));

        a.findViewById(R.id.stop).performClick();
        // getNextStartedService consumes started intents in order, so this is the one after the
        // connect start.
        assertEquals("STOP", app.getNextStartedService().getAction());

        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("VPN_STATE_CHANGED")
                .putExtra("connected", false).putExtra("error", "订阅链接为空"));
        // Start.screen idles the main looper first, so the local broadcast is delivered before the
        // status text is read.
        assertTrue(Start.screen(a).startsWith("未连接  ❌ 订阅链接为空"));
    }
}
