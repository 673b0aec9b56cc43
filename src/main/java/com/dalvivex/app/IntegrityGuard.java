/*
 * Runs three independent environment checks. The first compares a SHA-256 of the installed
 * package's signing certificates with one fixed value. The second gathers root indicators from su
 * file paths, build tags and known package names. The third lists non-system packages holding an
 * enabled accessibility service or an active device admin. Unexpected failures are reported to
 * CrashGuard and reduce to no match or an empty list instead of an exception. Each check is a
 * standalone static call, and none of them keeps state between calls.
 */
package com.dalvivex.app;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 运行环境守护：安装包签名校验、Root 检测、屏幕读取类应用（无障碍服务 / 设备管理器）扫描。
 */
public final class IntegrityGuard {

    private IntegrityGuard() {}

    /** 本项目签名证书（DER 编码）的 SHA-256，小写十六进制 */
    private static final String EXPECTED_CERT_SHA256 =
            "7d8590832e9494cdb7e1c3c40f515c3068b761d8751cd1de8135d5bb07508794";

    /** su 常见存放路径 */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sbin/su", "/vendor/bin/su", "/system/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
    };

    /** 常见 Root 管理器包名 */
    private static final String[] ROOT_MANAGER_PKGS = {
            "com.topjohnwu.magisk", "me.weishu.kernelsu", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.noshufou.android.su", "com.kingroot.kinguser",
    };

    /** Root 检测结果 */
    public static final class RootCheck {
        /**
         * raw and evidence are filled in parallel by add, one line per finding in the same order.
         */
        public boolean rooted = false;
        /** 命中的特征，一行一条，供程序读（如 su:/system/xbin/su、tags:test-keys、pkg:com.topjohnwu.magisk） */
        public String raw = "";
        /** 同样的特征，给人看的说明，一行一条 */
        public String evidence = "";
    }

    /** 一条可读取屏幕的应用 */
    public static final class ThreatItem {
        public final String pkg;     // 包名
        public final String label;   // 应用名称
        public final String kind;    // 权限类型：无障碍服务 / 设备管理器

        ThreatItem(String pkg, String label, String kind) {
            this.pkg = pkg;
            this.label = label;
            this.kind = kind;
        }
    }

    // ===== 签名 =====

    /** 已安装包的签名证书中有一张的 SHA-256 等于本项目证书时为 true；无签名或签名不符为 false */
    public static boolean isSignatureValid(Context ctx) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature s : installedSignatures(ctx)) {
                // digest() resets the MessageDigest after each call, so one instance can hash
                // every certificate in turn. Any exception, including a missing package, ends in
                // false.
                if (s != null && EXPECTED_CERT_SHA256.equals(hex(md.digest(s.toByteArray())))) return true;
            }
        } catch (Throwable t) {
            CrashGuard.note("IntegrityGuard.isSignatureValid", t);
        }
        return false;
    }

    private static Signature[] installedSignatures(Context ctx) throws Exception {
        PackageManager pm = ctx.getPackageManager();
        String pkg = ctx.getPackageName();
        // From API 28 on, SigningInfo is read through GET_SIGNING_CERTIFICATES.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo si = pi.signingInfo;
            if (si != null) {
                // 多签名者取当前签名；单签名者取含轮换历史的证书链
                Signature[] s = si.hasMultipleSigners()
                        ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
                // If SigningInfo is missing or empty, or on older releases, the check falls back
                // to the older GET_SIGNATURES field, and a null array becomes an empty one.
                if (s != null && s.length > 0) return s;
            }
        }
        PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
        return pi.signatures == null ? new Signature[0] : pi.signatures;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Masking with 0xff makes a negative byte format as two digits; -1 becomes "ff".
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    // ===== Root =====

    /** 检查 su 文件、Build.TAGS 里的 test-keys、已装的 Root 管理器 */
    public static RootCheck checkRoot() {
        RootCheck r = new RootCheck();
        StringBuilder raw = new StringBuilder();
        StringBuilder ev = new StringBuilder();
        for (String p : SU_PATHS) {
            try {
                // exists() can throw a SecurityException for a protected path. The error is
                // ignored and only that path is skipped.
                if (new File(p).exists()) add(raw, ev, "su:" + p, I18n.t("发现 su 文件：") + p);
            } catch (Throwable ignored) {}
        }
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            add(raw, ev, "tags:test-keys", I18n.t("系统使用测试密钥签名（test-keys）"));
        }
        // Without the application context the package check is skipped, and the result rests only
        // on su paths and build tags.
        Context c = App.ctx();
        if (c != null) {
            PackageManager pm = c.getPackageManager();
            for (String pkg : ROOT_MANAGER_PKGS) {
                try {
                    // NameNotFoundException means the package is not installed, or is hidden from
                    // this app by package visibility rules, and it is not counted as a finding.
                    pm.getPackageInfo(pkg, 0);
                    add(raw, ev, "pkg:" + pkg, I18n.t("已安装 Root 管理工具：") + pkg);
                } catch (PackageManager.NameNotFoundException ignored) {
                } catch (Throwable t) {
                    CrashGuard.note("IntegrityGuard.checkRoot", t);
                }
            }
        }
        r.raw = raw.toString();
        r.evidence = ev.toString();
        // rooted is true exactly when at least one finding was added.
        r.rooted = raw.length() > 0;
        return r;
    }

    private static void add(StringBuilder raw, StringBuilder ev, String rawLine, String evLine) {
        // A newline goes only between entries, so a single finding has no trailing newline and
        // both builders always hold the same number of lines.
        if (raw.length() > 0) { raw.append("\n"); ev.append("\n"); }
        raw.append(rawLine);
        ev.append("· ").append(evLine);
    }

    // ===== 屏幕读取类应用 =====

    /** 已启用的无障碍服务 + 已激活的设备管理器，除去系统应用和本应用 */
    public static List<ThreatItem> scanScreenReaders(Context ctx) {
        List<ThreatItem> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try {
            String enabled = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled != null) {
                // The setting holds colon-separated flattened component names such as
                // "pkg/.Service:pkg2/.Other". Entries that cannot be parsed are skipped.
                for (String s : enabled.split(":")) {
                    ComponentName cn = ComponentName.unflattenFromString(s.trim());
                    if (cn != null) addThreat(ctx, out, seen, cn.getPackageName(), I18n.t("无障碍服务"));
                }
            }
        } catch (Throwable t) {
            CrashGuard.note("IntegrityGuard.scanScreenReaders.a11y", t);
        }
        try {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    ctx.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            // A null DevicePolicyManager or a null admin list leaves this part empty without an
            // error.
            List<ComponentName> admins = dpm == null ? null : dpm.getActiveAdmins();
            if (admins != null) {
                for (ComponentName cn : admins) addThreat(ctx, out, seen, cn.getPackageName(), I18n.t("设备管理器"));
            }
        } catch (Throwable t) {
            CrashGuard.note("IntegrityGuard.scanScreenReaders.admin", t);
        }
        return out;
    }

    private static void addThreat(Context ctx, List<ThreatItem> out, Set<String> seen, String pkg, String kind) {
        // Empty or null package names and this app's own package are never listed.
        if (pkg == null || pkg.isEmpty() || pkg.equals(ctx.getPackageName())) return;
        // Duplicates are removed per package and kind, so one package may appear twice: once as an
        // accessibility service and once as a device admin.
        if (!seen.add(pkg + "/" + kind)) return;
        PackageManager pm = ctx.getPackageManager();
        String label = pkg;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            // Preinstalled system apps, and updates to them, are dropped.
            if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) return;
            CharSequence l = pm.getApplicationLabel(ai);
            if (l != null && l.length() > 0) label = l.toString();
        } catch (PackageManager.NameNotFoundException e) {
            // 本应用看不到这个包（系统的包可见性限制）—— 无法确认是系统应用，按包名列出
        }
        out.add(new ThreatItem(pkg, label, kind));
    }

    /** 打开系统无障碍设置页；打不开时退到系统设置首页 */
    public static void openAccessibilitySettings(Context ctx) {
        try {
            ctx.startActivity(settingsIntent(ctx, Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } catch (Throwable t) {
            try {
                ctx.startActivity(settingsIntent(ctx, Settings.ACTION_SETTINGS));
            } catch (Throwable t2) {
                CrashGuard.note("IntegrityGuard.openAccessibilitySettings", t2);
            }
        }
    }

    private static Intent settingsIntent(Context ctx, String action) {
        Intent i = new Intent(action);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // startActivity throws.
        if (!(ctx instanceof android.app.Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }
}
