/*
 * Runs a VPN session that sends the device's traffic through an xray child process. onStartCommand
 * enters the foreground, parses a vless link into an eight-slot array, and starts a worker thread
 * that ends any earlier session before calling run. run fills a JSON asset template, writes
 * config.json, establishes a tunnel that excludes this app, duplicates the TUN descriptor onto fd
 * 0 so the child inherits it as stdin, and then reads the child's output until it ends. Static
 * volatile fields expose connection state, the last error and a capped log to other classes, and
 * doStop is the teardown shared by the worker, STOP, destroy and revoke.
 */
package com.synerel.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;

/**
 * VPN 服务核心
 *
 * 核心机制：
 * 1. Builder.addDisallowedApplication(自身)
 *    → 自身（含 xray 子进程）的流量绕过VPN直接走物理网卡
 * 2. dup2(tunFd, 0) → xray 的 stdin = TUN fd
 */
public class XrayService extends VpnService {

    private static final String TAG = "VIPProxy";
    private static final String CH = "vpn_ch";

    private static volatile boolean connected = false;
    private static volatile String lastError = "";
    private static volatile String xrayLog = "";

    public static boolean isConnected() { return connected; }
    public static void requestStop() { connected = false; }
    public static String getLastError() { return lastError; }
    public static String getXrayLog() { return xrayLog; }
    public static void clearXrayLog() { xrayLog = ""; }

    /**
     * Synchronized because the worker and main threads both append. Once the log passes 6000
     * chars, only its last 5000 are kept, so a 6010-char log drops its oldest 1010 chars.
     */
    private static synchronized void log(String msg) {
        Log.i(TAG, msg);
        xrayLog += msg + "\n";
        if (xrayLog.length() > 6000) xrayLog = xrayLog.substring(xrayLog.length() - 5000);
    }

    /**
     * Both belong to the current session: the worker thread sets them, and doStop and endSession
     * close and null them.
     */
    private Process proc;
    private ParcelFileDescriptor vpnFd;
    /**
     * Volatile so that run's finally on an older thread sees that a newer worker has replaced it.
     */
    private volatile Thread worker;

    @Override
    public void onCreate() {
        super.onCreate();
        // 创建通知渠道
        try { initChannel(); } catch (Exception e) { Log.e(TAG, "initChannel", e); }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        try {
            initChannel();
            // Foreground is entered before the intent is inspected, so STOP, null and bad-link
            // starts also post notification 1 first; updateNotif later replaces it.
            startForeground(1, buildNotif("VIP Proxy"));
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed", e);
            log("❌ startForeground 失败: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            sendState(false);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent == null) { stopSelf(); return START_NOT_STICKY; }

        if ("STOP".equals(intent.getAction())) { doStop(); return START_NOT_STICKY; }

        // Global mode picks the global template and skips the geoip/geosite extraction in run.
        boolean global = intent.getBooleanExtra("global_mode", false);
        String url = intent.getStringExtra("subscription_url");

        if (url == null || url.isEmpty()) {
            notifyError("订阅链接为空"); doStop(); return START_NOT_STICKY;
        }

        String[] parsed;
        try {
            parsed = parseVless(url);
        } catch (Exception e) {
            notifyError("解析失败: " + e.getMessage()); doStop(); return START_NOT_STICKY;
        }
        if (parsed == null) { notifyError("解析失败"); doStop(); return START_NOT_STICKY; }

        // run blocks reading xray output until the process exits, so it cannot run on the main
        // thread that calls onStartCommand. A running session is ended before the new one starts.
        Thread old = worker;
        // old is read before worker is reassigned, so the new thread joins the previous session,
        // and the old run's finally no longer matches worker and skips doStop.
        worker = new Thread(() -> { endSession(old); run(parsed, global); });
        worker.start();
        return START_NOT_STICKY;
    }

    private void run(String[] o, boolean global) {
        try {
            // ① 提取 xray
            log("① 提取 xray...");
            // The xray binary is shipped under the native library directory so that it can be
            // executed; only its presence and execute bit are checked.
            File bin = new File(getApplicationInfo().nativeLibraryDir, "libv2ray.so");
            if (!bin.exists() || !bin.canExecute()) {
                notifyError("native lib 不存在: " + bin.getAbsolutePath()); return;
            }

            // ② 生成配置
            log("② 生成配置...");
            String asset = global ? "xray_config_global.json" : "xray_config_smart.json";
            String tpl = readAsset(asset);
            // Slots follow parseVless: 0 host, 1 port, 2 uuid, 4 sni, 5 sid, 6 pbk, 7 spx. The
            // quoted placeholder is replaced with the bare port, so "__PORT__" becomes 443 as a
            // JSON number. An empty sni falls back to the host, and __VPN_FD__ becomes 0 to match
            // the dup2 target below.
            String config = tpl
                    .replace("__SERVER__", o[0])
                    .replace("\"__PORT__\"", o[1])
                    .replace("__UUID__", o[2])
                    .replace("__SNI__", o[4].isEmpty() ? o[0] : o[4])
                    .replace("__SHORT_ID__", o[5])
                    .replace("__PUBLIC_KEY__", o[6])
                    .replace("__SPIDERX__", o[7])
                    .replace("__VPN_FD__", "0");
            File cfg = new File(getFilesDir(), "config.json");
            write(cfg, config);

            // 提取 geoip/geosite（仅 smart 模式）
            if (!global) {
                try {
                    // Extraction failures are only logged, so smart mode still connects without
                    // them.
                    safeExtract("geoip.dat");
                    safeExtract("geosite.dat");
                    log("已提取 geoip/geosite");
                } catch (Exception e) { log("提取dat失败: " + e.getMessage()); }
            }

            // ③ 建立 VPN 隧道
            log("③ 建立VPN隧道...");
            // One IPv4 and one IPv6 address plus default routes for both families send all traffic
            // into the tunnel.
            Builder b = new Builder()
                    .setSession("VIP Proxy")
                    .setMtu(1500)
                    .addAddress("10.0.0.2", 32)
                    .addAddress("fd00::2", 128)
                    .addRoute("0.0.0.0", 0)
                    .addRoute("::", 0)
                    .addDnsServer("8.8.8.8")
                    .addDnsServer("1.1.1.1");

            // ★ 核心：排除自己的流量
            try { b.addDisallowedApplication(getPackageName()); } catch (Exception ignored) {}

            // establish returns null when VPN permission has not been granted or was revoked.
            vpnFd = b.establish();
            if (vpnFd == null) { notifyError("VPN建立失败，请检查权限"); return; }
            log("VPN fd=" + vpnFd.getFd());

            // ④ fd 0 → TUN
            log("④ 启动 xray...");

            // 设置子进程 fd 0 = TUN
            try {
                // This replaces the service process's own stdin, and doStop points it back at
                // /dev/null. If dup2 fails, the failure is logged and xray still starts.
                Os.dup2(vpnFd.getFileDescriptor(), 0);
                log("tun fd -> fd 0 (stdin)");
            } catch (Exception e) { log("dup2 失败: " + e.getMessage()); }

            ProcessBuilder pb = new ProcessBuilder(
                    bin.getAbsolutePath(), "run", "-c", cfg.getAbsolutePath());
            pb.redirectErrorStream(true);
            // INHERIT gives the child the parent's fd 0, which is now the TUN, and
            // XRAY_LOCATION_ASSET points xray at the extracted .dat files.
            pb.redirectInput(ProcessBuilder.Redirect.INHERIT); // 继承 fd 0 = TUN
            pb.environment().put("XRAY_LOCATION_ASSET", getFilesDir().getAbsolutePath());
            pb.directory(getFilesDir());
            proc = pb.start();
            log("⑤ xray 进程已启动");

            // connected becomes true only after the process has started.
            connected = true;
            lastError = "";
            updateNotif("已连接 ✅");
            sendState(true);
            log("✅ 已连接");

            // 读输出
            BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            try {
                // readLine blocks, so the loop ends when xray exits or is destroyed (as endSession
                // does) and its output closes. Lines containing failed or rejected are recorded as
                // lastError without stopping the session.
                while (!Thread.currentThread().isInterrupted() && (line = r.readLine()) != null) {
                    log("[xray] " + line);
                    if (line.contains("failed") || line.contains("rejected"))
                        lastError = line;
                }
            } catch (IOException ignored) {}

        } catch (Exception e) {
            Log.e(TAG, "run error", e);
            log("❌ " + e.getClass().getSimpleName() + ": " + e.getMessage());
            notifyError(e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // Every exit path of run reaches this, including the early returns. A session that a
            // newer connect replaced leaves the stop to it.
            if (Thread.currentThread() == worker) doStop();
        }
    }

    /**
     * The child is killed first. fd 0 is then repointed, because after dup2 it is a second
     * reference to the TUN, and closing vpnFd alone would leave the tunnel open.
     */
    private void doStop() {
        connected = false;
        sendState(false);
        if (proc != null) { try { proc.destroyForcibly(); } catch (Exception ignored) {} }
        // 将 fd 0 指回 /dev/null，不再指向 TUN
        try {
            FileDescriptor nullFd = Os.open("/dev/null", OsConstants.O_RDONLY, 0);
            try {
                Os.dup2(nullFd, 0);
            } finally {
                try { Os.close(nullFd); } catch (Exception ignored) {}
            }
            Log.i(TAG, "fd 0 已恢复(/dev/null)");
        } catch (Exception e) { Log.w(TAG, "恢复fd0失败: " + e.getMessage()); }
        if (vpnFd != null) { try { vpnFd.close(); } catch (Exception ignored) {} }
        proc = null; vpnFd = null;
        // stopForeground(true) also removes the notification.
        try { stopForeground(true); } catch (Exception ignored) {}
        try { stopSelf(); } catch (Exception ignored) {}
        Log.i(TAG, "doStop 完成");
    }

    /** Ends the replaced worker's session and releases its process and TUN. */
    private void endSession(Thread old) {
        if (old == null) return;
        old.interrupt();
        if (proc != null) proc.destroyForcibly();
        try { old.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // A second destroy covers a process the old run started after the first call, since proc
        // is only assigned once pb.start returns.
        if (proc != null) proc.destroyForcibly();
        if (vpnFd != null) { try { vpnFd.close(); } catch (Exception ignored) {} }
        proc = null; vpnFd = null;
    }

    /**
     * Only records and broadcasts the error; callers tear down by calling doStop or by returning
     * into run's finally.
     */
    private void notifyError(String m) {
        lastError = m;
        Log.e(TAG, m);
        log("❌ " + m);
        sendState(false);
    }

    private String[] parseVless(String url) {
        url = url.replace("vless://","");
        String[] p = url.split("\\?");
        String[] ui = p[0].split("@");
        String uuid = ui[0];
        String[] sh = ui[1].split("#");
        String[] hp = sh[0].split(":");
        String host = hp[0], port = hp[1];
        String sni="", sid="", pbk="", spx="", enc="none";
        if (p.length > 1) {
            // The #fragment is cut from the query. split with limit 2 keeps any further = inside a
            // value, pairs without = are skipped, a repeated key keeps its last value, and only
            // spx is URL-decoded.
            for (String x : p[1].split("#")[0].split("&")) {
                String[] kv = x.split("=", 2);
                if (kv.length == 2) {
                    if ("encryption".equals(kv[0])) enc = kv[1];
                    if ("sni".equals(kv[0])) sni = kv[1];
                    if ("sid".equals(kv[0])) sid = kv[1];
                    if ("pbk".equals(kv[0])) pbk = kv[1];
                    if ("spx".equals(kv[0])) spx = decodeURIComponent(kv[1]);
                }
            }
        }
        return new String[]{host, port, uuid, enc, sni, sid, pbk, spx};
    }

    private String decodeURIComponent(String s) {
        // On a decode error the raw text is returned unchanged; note that URLDecoder also turns +
        // into a space.
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private void sendState(boolean c) {
        try {
            Intent i = new Intent("VPN_STATE_CHANGED");
            i.putExtra("connected", c);
            // The broadcast carries whatever lastError holds at that moment, so a disconnect
            // following notifyError includes its message.
            i.putExtra("error", lastError);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } catch (Exception ignored) {}
    }

    private void initChannel() {
        // Channels exist only from API 26; creating an existing channel again is harmless, which
        // is why both onCreate and onStartCommand call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null)
                nm.createNotificationChannel(new NotificationChannel(CH, "VPN连接", NotificationManager.IMPORTANCE_LOW));
        }
    }

    private Notification buildNotif(String txt) {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP reuses MainActivity if it is already on top, and FLAG_IMMUTABLE keeps the
        // intent from being filled in by others.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CH)
                .setContentTitle("VIP Proxy").setContentText(txt)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(pi)
                .setOngoing(true).build();
    }

    private void updateNotif(String txt) {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Reusing id 1 replaces the foreground notification rather than adding a second one.
            if (nm != null) nm.notify(1, buildNotif(txt));
        } catch (Exception ignored) {}
    }

    private String readAsset(String n) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(getAssets().open(n)))) {
            StringBuilder sb = new StringBuilder();
            // Line endings are normalized to \n and a trailing newline is added; the JSON template
            // is unaffected.
            String l; while ((l = r.readLine()) != null) sb.append(l).append("\n");
            return sb.toString();
        }
    }

    private void write(File f, String c) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(c.getBytes("UTF-8")); }
    }

    private void safeExtract(String n) throws Exception {
        File f = new File(getFilesDir(), n);
        // A file over 1,000,000 bytes is taken as already extracted, so a smaller or truncated
        // copy is written again.
        if (f.exists() && f.length() > 1_000_000) return;
        try (InputStream i = getAssets().open(n); FileOutputStream o = new FileOutputStream(f)) {
            byte[] b = new byte[65536]; int l;
            while ((l = i.read(b)) > 0) o.write(b, 0, l);
        }
    }

    @Override public void onDestroy() { doStop(); super.onDestroy(); }
    /**
     * Revocation happens when the user withdraws VPN permission or another VPN takes over, and it
     * tears down the same way as destroy.
     */
    @Override public void onRevoke() { doStop(); super.onRevoke(); }
}
