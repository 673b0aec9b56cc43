/*
 * Decides whether content may be copied: detect starts a Verdict at GREEN and sets RED if NetGuard
 * reports the network unsafe or IntegrityGuard finds screen-reading software, collecting readable
 * reasons in detail. The class also holds shared UI and device helpers: fixed ARGB colors, rounded
 * backgrounds whose radius scales with a static density, copying all content to the clipboard and
 * wiping it, and short tones through a ToneGenerator. Call setDensity before pill so radii use the
 * real display density. The clipboard, tone and input-method helpers catch every Throwable and
 * return false, null or nothing instead of throwing.
 */
package com.dalvivex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.List;

/**
 * 安全复制闸门：检测网络与屏幕读取软件，给出红绿灯状态；另含剪贴板、提示音与配色工具。
 */
public final class SafeCopyGate {

    /**
     * Static helpers only; never instantiated.
     */
    private SafeCopyGate() {}

    public static final int TIER_30 = 30 * 2;
    public static final int TIER_60 = 60 * 2;
    public static final int GRACE_SEC = 5;
    public static final int TICK_MS = 400;

    /**
     * detect leaves the level at GREEN or sets it to RED; it never assigns YELLOW.
     */
    public static final int RED = 0;
    public static final int YELLOW = 1;
    public static final int GREEN = 2;

    // ===== 配色 =====
    public static int colorOnYellow() { return 0xFF3A2E00; } // 黄底上的字色
    public static int colorWhite() { return 0xFFFFFFFF; }
    public static int colorYellow() { return 0xFFFFC400; }
    public static int colorRed() { return 0xFFD32F2F; }
    public static int colorBlue() { return 0xFF3F6ED8; }
    public static int colorGray() { return 0xFF6E7A88; }
    public static int colorGreen() { return 0xFF2E9E4F; }
    public static int lampYellow() { return 0xFFFFC400; }
    public static int lampRedDim() { return 0xFFC03030; }  // 红灯熄
    public static int lampRedBright() { return 0xFFFF3B30; }// 红灯亮

    // ===== 检测结果 =====
    public static final class Verdict {
        public int level = GREEN;          // RED/YELLOW/GREEN gate verdict for whole-content copy
        public List<IntegrityGuard.ThreatItem> threats; // 检到的要关软件
        /**
         * Stays empty when neither check finds anything, so a GREEN verdict carries no text.
         */
        public String detail = "";

        /**
         * Copied from the network status apart from threats, so callers can tell a RED verdict
         * caused by the network from one caused by software.
         */
        public boolean netSafe = true;     // 网络是否安全
    }

    /**
     * 全量检测 → 网络未断 或 检到屏幕读取软件 → 红灯，否则保持绿灯。
     * 绿灯条件 = 网络受控 + 无屏幕读取软件。
     */
    public static Verdict detect(Context ctx) {
        Verdict v = new Verdict();
        StringBuilder d = new StringBuilder();
        // a) 网络未断 → 红灯
        NetGuard.Status ns = NetGuard.check(ctx);
        v.netSafe = ns.safe;
        // An unsafe network sets RED and puts the network reason first in detail.
        if (!ns.safe) {
            v.level = RED;
            d.append(I18n.t("【网络未断】")).append(ns.describeReason());
        }
        // b) 屏幕读取：扫到要关的软件 → 红灯
        v.threats = IntegrityGuard.scanScreenReaders(ctx);
        // A null or empty scan result leaves the level as the network check set it.
        if (v.threats != null && !v.threats.isEmpty()) {
            v.level = RED;
            // The newline is added only when the network section wrote text, so detail never
            // starts with a blank line.
            if (d.length() > 0) d.append("\n");
            d.append(I18n.t("【要关掉的软件】\n"));
            for (IntegrityGuard.ThreatItem t : v.threats)
                d.append("· ").append(t.label).append(I18n.t("（")).append(t.kind).append(I18n.t("）\n"));
            d.append(I18n.t("关掉以上软件再回来。"));
        }
        v.detail = d.toString();
        return v;
    }

    /** 当前默认输入法若非系统/厂商自带且已启用，返回其包名，否则 null。 */
    private static String currentThirdPartyIme(Context ctx) {
        // DEFAULT_INPUT_METHOD holds a component id such as "com.example.kbd/.Service"; the part
        // before the slash is the package, and the whole string is used if there is no slash or it
        // comes first. Any exception gives null.
        try {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) return null;
            String cur = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            if (cur == null || cur.isEmpty()) return null;
            int slash = cur.indexOf('/');
            String pkg = slash > 0 ? cur.substring(0, slash) : cur;
            // Platform prefixes are excluded first, then the vendor list.
            if (pkg.startsWith("com.android.") || pkg.startsWith("com.google.android.") || pkg.startsWith("android.")) return null;
            if (isVendorSystemIme(pkg)) return null;
            // 已装且已启用才算"输入法"；已删的粘滞设置不算
            List<InputMethodInfo> enabled = imm.getEnabledInputMethodList();
            if (enabled == null) return null;
            boolean installed = false;
            for (InputMethodInfo info : enabled) if (cur.equals(info.getId())) { installed = true; break; }
            return installed ? pkg : null;
        } catch (Throwable t) { return null; }
    }

    /** 厂商 ROM 自带输入法包名前缀（不算第三方输入法）。 */
    private static boolean isVendorSystemIme(String pkg) {
        // These are prefix matches, so any package that starts with one of these names also counts
        // as a vendor keyboard.
        return pkg.startsWith("com.samsung.android.honeyboard") || pkg.startsWith("com.huawei.ohos.inputservice") || pkg.startsWith("com.huawei.inputmethod")
            || pkg.startsWith("com.miui.securityinputmethod") || pkg.startsWith("com.iflytek.inputmethod.miui") || pkg.startsWith("com.vivo.inputmethod") || pkg.startsWith("com.oppo.inputmethod")
            || pkg.startsWith("com.heytap.inputmethod") || pkg.startsWith("com.hihonor.inputmethod") || pkg.startsWith("com.hihonor.mms.inputmethod") || pkg.startsWith("com.meizu.flyme.inputmethod")
            || pkg.startsWith("com.meizu.inputmethod") || pkg.startsWith("com.zte.assistant.zstarinputmethod") || pkg.startsWith("com.nubia.inputmethod") || pkg.startsWith("com.lenovo.inputmethod")
            || pkg.startsWith("com.android.ime") || pkg.startsWith("com.android.inputmethod");
    }

    /** 纯色圆角背景，圆角按 dp 换算。 */
    public static GradientDrawable pill(int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        // The radius is in dp times sDensity: 19 dp at the default density 3 gives 57 px.
        g.setCornerRadius(radiusDp * sDensity);
        return g;
    }

    public static void text(TextView tv, String s, int fg, int pillColor) {
        // Sets text, text color and a 19 dp pill background in one call.
        tv.setText(s); tv.setTextColor(fg); tv.setBackgroundDrawable(pill(pillColor, 19));
    }

    /** 把全部内容写进剪贴板；内容为空或取不到剪贴板时返回 false。 */
    public static boolean copyAll(Context ctx, String content) {
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            // A missing clipboard service, null or empty content returns false and leaves the
            // clipboard unchanged.
            if (cm == null || content == null || content.isEmpty()) return false;
            cm.setPrimaryClip(ClipData.newPlainText("dalvivex", content));
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Assumed display density until setDensity gets a positive value; zero or negative values are
     * ignored.
     */
    private static float sDensity = 3f;
    public static void setDensity(float d) { if (d > 0f) sDensity = d; }
    public static Typeface bold() { return Typeface.DEFAULT_BOLD; }

    // ===== 哨音 =====

    public static ToneGenerator newTone() {
        // Alarm stream at volume 90 on ToneGenerator's 0 to 100 scale; returns null if it cannot
        // be created.
        try { return new ToneGenerator(AudioManager.STREAM_ALARM, 90); } catch (Throwable t) { return null; }
    }
    public static void beep(ToneGenerator tg) { // 一声短响
        // The beep lasts 180 ms; a null tg throws inside the try and is ignored, so no sound
        // plays.
        try { tg.startTone(ToneGenerator.TONE_PROP_BEEP, 180); } catch (Throwable ignored) {}
    }
    public static void alarm(ToneGenerator tg) { // 警报音
        // The alert tone lasts 600 ms, with the same handling of null and failure as beep.
        try { tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600); } catch (Throwable ignored) {}
    }
    /**
     * Accepts null, so the result of newTone can be passed in without a check.
     */
    public static void release(ToneGenerator tg) { try { if (tg != null) tg.release(); } catch (Throwable ignored) {} }

    /** 清空剪贴板：先覆盖为空白，API 28 起再清除主剪贴。 */
    public static void wipeClipboard(Context ctx) {
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) return;
            // Below API 28 nothing clears the clip afterwards, so the single space stays as the
            // clipboard content.
            cm.setPrimaryClip(ClipData.newPlainText("dalvivex", " "));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm.clearPrimaryClip();
        } catch (Throwable ignored) {}
    }
}
