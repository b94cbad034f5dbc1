/*
 * Lets the user start and stop the VPN proxy and shows its state. Connect clears XrayService's log
 * and asks the system for VPN consent through VpnService.prepare when needed. Once consent is
 * granted, either at once or through onActivityResult with REQ_VPN, it starts XrayService with the
 * link text and the global checkbox as extras. Stop calls XrayService.requestStop and sends a STOP
 * intent. State comes back as a local VPN_STATE_CHANGED broadcast, and show renders its connected
 * and error extras along with XrayService's static log. onCreate also renders the current static
 * state once, so the screen is right before any broadcast arrives.
 */
package com.synerel.proxy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 主界面：订阅链接、全局模式、连接/停止、状态与日志
 */
public class MainActivity extends Activity {

    private static final int REQ_VPN = 1;

    private EditText url;
    private CheckBox global;
    private TextView status, log;

    /**
     * Kept as a field so that onDestroy unregisters the same instance. A broadcast without the
     * connected extra shows as not connected.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            show(i.getBooleanExtra("connected", false), i.getStringExtra("error"));
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        url = findViewById(R.id.url);
        global = findViewById(R.id.global);
        status = findViewById(R.id.status);
        log = findViewById(R.id.log);
        log.setMovementMethod(new ScrollingMovementMethod());

        findViewById(R.id.connect).setOnClickListener(v -> {
            XrayService.clearXrayLog();
            // null 表示已授权 VPN
            Intent prepare = VpnService.prepare(this);
            if (prepare != null) startActivityForResult(prepare, REQ_VPN);
            else startVpn();
        });
        findViewById(R.id.stop).setOnClickListener(v -> {
            XrayService.requestStop();
            startService(new Intent(this, XrayService.class).setAction("STOP"));
        });

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, new IntentFilter("VPN_STATE_CHANGED"));
        show(XrayService.isConnected(), XrayService.getLastError());
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Any other result, such as the user refusing consent, starts nothing and leaves the
        // status as it was.
        if (req == REQ_VPN && res == RESULT_OK) startVpn();
    }

    private void startVpn() {
        startService(new Intent(this, XrayService.class)
                .putExtra("subscription_url", url.getText().toString())
                .putExtra("global_mode", global.isChecked()));
    }

    private void show(boolean connected, String error) {
        // Example: connected false with error "x" gives "未连接  ❌ x", with two spaces before the
        // mark. A null or empty error adds nothing after the state.
        status.setText((connected ? "已连接" : "未连接")
                + (error == null || error.isEmpty() ? "" : "  ❌ " + error));
        log.setText(XrayService.getXrayLog());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
