/*
 * Reports whether the device appears offline without changing any setting. check reads three
 * separate signals: the airplane-mode setting, the Wi-Fi radio state, and whether any network has
 * both internet and not-suspended capabilities. Status marks the result safe only when airplane
 * mode is on, Wi-Fi is off and no such network exists. describeReason turns a Status into a
 * message. Each read catches exceptions and returns false.
 */
package com.dalvivex.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * 斷網環境檢測：
 *   - 飛行模式必開
 *   - WiFi 必關
 *   - 沒有任何同時具備 INTERNET 與 NOT_SUSPENDED 能力的網路
 *
 * 設計：純偵測，不主動開關任何東西——使用者必須自己打開飛行模式。
 */
public final class NetGuard {

    private NetGuard() {}

    /** 一次偵測結果 */
    public static final class Status {
        public final boolean airplaneOn;
        public final boolean wifiEnabled;
        public final boolean anyNetworkUp;
        /**
         * Because it requires airplane mode on, a failure to read that setting alone makes this
         * false.
         */
        public final boolean safe;          // 三者同時滿足

        Status(boolean airplaneOn, boolean wifiEnabled, boolean anyNetworkUp) {
            this.airplaneOn = airplaneOn;
            this.wifiEnabled = wifiEnabled;
            this.anyNetworkUp = anyNetworkUp;
            this.safe = airplaneOn && !wifiEnabled && !anyNetworkUp;
        }

        /**
         * Appends one line per failing condition, in the order airplane, Wi-Fi, network, then a
         * closing line; a safe status yields a single line.
         */
        public String describeReason() {
            if (safe) return I18n.t("\u5df2\u65ad\u7f51\uff0c\u73af\u5883\u5b89\u5168");
            StringBuilder sb = new StringBuilder(I18n.t("\u68c0\u6d4b\u5230\u7f51\u7edc\u672a\u5173\u95ed\uff1a"));
            if (!airplaneOn) sb.append(I18n.t("\n\u00b7 \u98de\u884c\u6a21\u5f0f\u672a\u5f00\u542f"));
            if (wifiEnabled) sb.append(I18n.t("\n\u00b7 WiFi \u5904\u4e8e\u6253\u5f00\u72b6\u6001"));
            if (anyNetworkUp) sb.append(I18n.t("\n\u00b7 \u68c0\u6d4b\u5230\u5df2\u8fde\u63a5\u7684\u7f51\u7edc"));
            sb.append(I18n.t("\n\n\u8bf7\u6253\u5f00\u98de\u884c\u6a21\u5f0f\uff0c\u5e76\u5173\u95ed WiFi \u4e0e\u79fb\u52a8\u6570\u636e\u540e\u91cd\u8bd5\u3002"));
            return sb.toString();
        }
    }

    /**
     * Reads fresh state on every call; nothing is cached between calls.
     */
    public static Status check(Context ctx) {
        boolean airplane = isAirplaneModeOn(ctx);
        boolean wifi = isWifiEnabled(ctx);
        boolean anyNet = isAnyNetworkConnected(ctx);
        return new Status(airplane, wifi, anyNet);
    }

    public static boolean isAirplaneModeOn(Context ctx) {
        try {
            // The default 0 means a missing setting reads as airplane mode off.
            return Settings.Global.getInt(ctx.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        } catch (Throwable t) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiEnabled(Context ctx) {
        try {
            // The lookup uses the application context; a null manager or any exception reads as
            // Wi-Fi disabled.
            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            return wm != null && wm.isWifiEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 檢視 ConnectivityManager 的所有網路，只要有一個同時具備 INTERNET 與
     * NOT_SUSPENDED 能力，就算已連線。
     */
    @SuppressWarnings("deprecation")
    public static boolean isAnyNetworkConnected(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            // getAllNetworks is deprecated, hence the suppression; a null or empty array gives
            // false.
            Network[] nets = cm.getAllNetworks();
            if (nets == null) return false;
            for (Network n : nets) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c == null) continue;
                // One network with both capabilities is enough, and suspended networks are
                // ignored.
                if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            // Any exception here reads as no connected network.
            return false;
        }
    }
}
