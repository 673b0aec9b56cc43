/*
 * Checks SafeCopyGate.detect against Robolectric's shadow connectivity, Wi-Fi and system settings.
 * The verdict is GREEN with netSafe true only when airplane mode is on, Wi-Fi is off and no
 * registered network counts as online. An enabled accessibility service makes it RED while netSafe
 * stays true. assertVerdict also requires the detail text to be empty exactly when the level is
 * GREEN. A second test copies text to the clipboard and wipes it.
 */
package com.dalvivex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** 复制闸门——断网（飞行模式、WiFi 关、无在线网络）且无屏幕读取软件才是绿灯；剪贴板复制与清空。 */
@RunWith(RobolectricTestRunner.class)
public class CopyGateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds each given capability to a fresh shadow instance, so the network reports only the
     * listed flags.
     */
    private static NetworkCapabilities caps(int... capabilities) {
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        for (int cap : capabilities) shadowOf(c).addCapability(cap);
        return c;
    }

    /**
     * threats is compared only by size, so each case fixes how many separate threats detect lists.
     */
    private void assertVerdict(int level, boolean netSafe, int threats) {
        SafeCopyGate.Verdict v = SafeCopyGate.detect(app);
        assertEquals(level, v.level);
        assertEquals(netSafe, v.netSafe);
        assertEquals(threats, v.threats.size());
        assertEquals(level == SafeCopyGate.GREEN, v.detail.isEmpty());
    }

    @Test public void greenOnlyOfflineWithoutScreenReader() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        wifi.setWifiEnabled(false);
        // Clearing removes the networks the shadow starts with, so detect sees only the one added
        // below.
        shadowOf(cm).clearAllNetworks();
        android.net.Network net = ShadowNetwork.newInstance(7);   // 挂起中的网络不算在线
        shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The network is CONNECTED and has INTERNET but lacks NOT_SUSPENDED, and the verdict is
        // still GREEN. So detect must judge whether a network is online by its capabilities, not
        // by its NetworkInfo state.
        shadowOf(cm).setNetworkCapabilities(net, caps(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        assertVerdict(SafeCopyGate.GREEN, true, 0);

        // Each of the next three steps breaks one condition alone and expects RED with netSafe
        // false: Wi-Fi on, the network no longer suspended, then airplane mode off.
        wifi.setWifiEnabled(true);
        assertVerdict(SafeCopyGate.RED, false, 0);
        wifi.setWifiEnabled(false);
        shadowOf(cm).setNetworkCapabilities(net, caps(NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED));
        assertVerdict(SafeCopyGate.RED, false, 0);
        // The network is removed before airplane mode is turned off, so that flag is the only
        // cause of the next RED.
        shadowOf(cm).clearAllNetworks();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        assertVerdict(SafeCopyGate.RED, false, 0);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // With every condition restored, GREEN again shows the toggles left nothing behind.
        assertVerdict(SafeCopyGate.GREEN, true, 0);

        // 断网也挡不住：开着第三方无障碍服务就是红灯
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.reader.tool/.ReadService");
        // RED with netSafe still true and one threat shows that the accessibility check is
        // reported apart from the network check.
        assertVerdict(SafeCopyGate.RED, true, 1);
    }

    /**
     * copyAll returns true and stores the whole text, newline included, as the first clip item.
     * Empty input returns false and keeps the earlier clip.
     */
    @Test public void copyAllThenWipe() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(SafeCopyGate.copyAll(app, "第一行\nsecond line"));
        assertEquals("第一行\nsecond line", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(SafeCopyGate.copyAll(app, ""));   // 空内容不碰剪贴板
        assertEquals("第一行\nsecond line", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // Wiping must leave no primary clip at all, not merely an empty one.
        SafeCopyGate.wipeClipboard(app);
        assertFalse(cm.hasPrimaryClip());
    }
}
