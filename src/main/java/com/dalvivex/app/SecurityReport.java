/*
 * Scans for signature validity, root signs and suspected monitoring apps, and keeps the latest
 * result as one flat SharedPreferences record. refresh builds a fresh Snapshot and saves it,
 * storing each string array as one newline-joined string. load splits those strings back into
 * arrays. A report reader gets has=false when no scan was stored or reading failed.
 */
package com.dalvivex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * 安全检测报告中心。
 *
 * <p>扫描结果（签名校验、Root 检测、可疑无障碍/设备管理器）写成一份 snapshot 存 prefs，
 * 报告页读这份 snapshot 展示。
 */
final class SecurityReport {

    /**
     * save and load both open this prefs file in private mode.
     */
    static final String PREFS = "security_report";

    /** 写入 prefs 的最后一份扫描结果 */
    static final class Snapshot {
        boolean has = false;                    // 是否扫描过（还没扫过的为 false）
        boolean sigOk = true;                   // 签名校验 OK
        boolean root = false;                   // Root 检测结果
        String[] rootRaw = new String[0];       // Root 详情（命中哪条特征）
        int threatCount = 0;                    // 疑似监控项检出数
        String[] threatPkg = new String[0];     // 各条的包名
        String[] threatKind = new String[0];    // 各条的类别（adm = 设备管理器 / acc = 无障碍）
        long time = 0L;                         // 扫描时间戳
    }

    private SecurityReport() {}

    /**
     * 扫一遍自身签名 + Root + 可疑无障碍，结果写进 prefs。
     */
    static void refresh(Context c) {
        try {
            Snapshot s = new Snapshot();
            // The checks run in order; an exception in any of them skips save, so the previously
            // stored snapshot is left untouched.
            s.sigOk = IntegrityGuard.isSignatureValid(c);
            IntegrityGuard.RootCheck rc = IntegrityGuard.checkRoot();
            s.root = rc.rooted;
            // An empty raw string yields an empty array, because splitting "" would give one empty
            // element.
            s.rootRaw = rc.raw.isEmpty() ? new String[0] : rc.raw.split("\n");
            List<IntegrityGuard.ThreatItem> threats = IntegrityGuard.scanScreenReaders(c);
            s.threatCount = threats.size();
            s.threatPkg = new String[threats.size()];
            s.threatKind = new String[threats.size()];
            for (int i = 0; i < threats.size(); i++) {
                s.threatPkg[i] = threats.get(i).pkg;
                // kind 是给人看的文本，存成标识：adm = 设备管理器，其余为 acc
                s.threatKind[i] = threats.get(i).kind.contains(I18n.t("设备管理器")) ? "adm" : "acc";
            }
            s.time = System.currentTimeMillis();
            s.has = true;
            // has is set just before saving, so a stored snapshot always reads back as scanned.
            save(c, s);
        } catch (Throwable t) { CrashGuard.note("SecurityReport.refresh", t); /* 扫描出问题整份 snapshot 作废 */ }
    }

    private static void save(Context c, Snapshot s) {
        // 把字符串数组用 \n 拼成单个字符串存，读时按 \n 拆回数组
        StringBuilder tp = new StringBuilder(), tk = new StringBuilder();
        for (int i = 0; i < s.threatPkg.length; i++) {
            // Both builders get their separators together so package and kind stay aligned by
            // index; packages a and b become "a\nb" while kinds become "adm\nacc".
            if (i > 0) { tp.append("\n"); tk.append("\n"); }
            tp.append(s.threatPkg[i]); tk.append(s.threatKind[i]);
        }
        StringBuilder rr = new StringBuilder();
        for (int i = 0; i < s.rootRaw.length; i++) { if (i > 0) rr.append("\n"); rr.append(s.rootRaw[i]); }

        // apply writes to disk asynchronously but updates the in-memory prefs at once, so a load
        // right after refresh sees the new values.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("has",          s.has)
                .putBoolean("sig_ok",       s.sigOk)
                .putBoolean("root",         s.root)
                .putString("root_raw",      rr.toString())
                .putInt("threat_count",     s.threatCount)
                .putString("threat_pkg",    tp.toString())
                .putString("threat_kind",   tk.toString())
                .putLong("time",            s.time)
                .apply();
    }

    /** 报告页读这份。没扫过的话返回的 snapshot.has=false */
    static Snapshot load(Context c) {
        Snapshot s = new Snapshot();
        try {
            SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            s.has = p.getBoolean("has", false);
            // Without a stored scan, the defaults of a fresh Snapshot are returned unchanged.
            if (!s.has) return s;
            // The fallback values match the Snapshot field defaults.
            s.sigOk        = p.getBoolean("sig_ok", true);
            s.root         = p.getBoolean("root", false);
            String rr      = p.getString("root_raw", "");
            s.rootRaw      = (rr == null || rr.isEmpty()) ? new String[0] : rr.split("\n");
            s.threatCount  = p.getInt("threat_count", 0);
            String tp      = p.getString("threat_pkg", "");
            String tk      = p.getString("threat_kind", "");
            // Empty stored strings map back to empty arrays, matching what save writes when there
            // are no threats.
            s.threatPkg    = (tp == null || tp.isEmpty()) ? new String[0] : tp.split("\n");
            s.threatKind   = (tk == null || tk.isEmpty()) ? new String[0] : tk.split("\n");
            s.time         = p.getLong("time", 0);
        } catch (Throwable t) { CrashGuard.note("SecurityReport.load", t); s.has = false; }
        return s;
    }
}
