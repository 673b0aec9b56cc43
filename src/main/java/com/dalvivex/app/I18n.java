/*
 * Translates interface text by using the Chinese source string itself as the lookup key. In
 * Chinese mode t() returns its argument unchanged; in English mode it looks the string up in a
 * table read once from a raw resource, and anything missing falls back to the Chinese. The
 * language choice is a single preferences key that every call reads afresh. The remaining helpers
 * apply that choice to a context's locale, to every TextView in an activity or dialog window, and
 * to dialogs as they are shown.
 */
package com.dalvivex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 中 / EN 语言切换。
 *
 * 代码里的界面文字一律写中文并经过 t()：中文模式原样返回；英文模式查随包附带的英文表
 * （res/raw/i18n_en.txt，每行「中文<TAB>英文」，\n \t \\ 转义），表里没有的原样返回。
 * 所选语言存在 SharedPreferences，默认中文；说明书最上面那一行调用 setLang 切换。
 */
public final class I18n {
    private I18n() {}

    private static final String PREF = "i18n";
    private static final String KEY = "lang";
    private static final String ZH = "zh";
    private static final String EN = "en";

    /** 英文表：第一次在英文模式下查词时从 res/raw 读入，之后一直复用。 */
    private static volatile Map<String, String> sEn;

    /** 设定语言（"zh" / "en"），之后新建的界面按它显示。 */
    public static void setLang(Context c, String lang) {
        c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, EN.equals(lang) ? EN : ZH).apply();
    }

    /** 当前是否英文。 */
    public static boolean isEnglish() {
        return isEnglish(App.ctx());
    }

    private static boolean isEnglish(Context c) {
        // Before the application context is available, the language is treated as Chinese.
        if (c == null) return false;
        return EN.equals(c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, ZH));
    }

    /** 当前语言下的文字：中文原样；英文查表，查不到原样返回。 */
    public static String t(String zh) {
        // null and empty strings are returned unchanged, and Chinese mode never loads the table at
        // all.
        if (zh == null || zh.isEmpty() || !isEnglish()) return zh;
        Map<String, String> m = table();
        // table() returns null only when no context exists yet. Nothing is cached in that case, so
        // a later call tries the load again.
        if (m == null) return zh;
        String en = m.get(zh);
        return en != null ? en : zh;
    }

    /** 给 attachBaseContext 用：按所选语言配置 locale 的 context。 */
    public static Context wrap(Context base) {
        if (base == null) return null;
        Locale loc = isEnglish(base) ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        // The configuration is copied so the base resources' own Configuration object is not
        // changed.
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(loc);
        return base.createConfigurationContext(cfg);
    }

    /** 把 Activity 视图树里每个 TextView 的文字和提示过一遍 t()。setContentView 之后调用。 */
    public static void applyToActivity(Activity a) {
        if (a == null || !isEnglish()) return;
        Window w = a.getWindow();
        if (w != null) applyToView(w.getDecorView());
    }

    /** 同上，针对对话框（标题、消息、按钮、自定义视图）。show() 之后调用。 */
    public static void applyToDialog(Dialog d) {
        if (d == null || !isEnglish()) return;
        Window w = d.getWindow();
        if (w != null) applyToView(w.getDecorView());
    }

    /** 创建并显示对话框，翻译其文字，并加固窗口（遮挡时不接收触摸）。 */
    public static android.app.AlertDialog showDlg(android.app.AlertDialog.Builder b) {
        android.app.AlertDialog d = b.create();
        // show must come first, because an AlertDialog's title, message and button views are only
        // created when it is shown and only then can the translation pass reach them.
        d.show();
        applyToDialog(d);
        CrashGuard.hardenDialogWindow(d);
        return d;
    }

    /**
     * Same sequence as the framework version, for AndroidX builders.
     */
    public static androidx.appcompat.app.AlertDialog showDlg(androidx.appcompat.app.AlertDialog.Builder b) {
        androidx.appcompat.app.AlertDialog d = b.create();
        d.show();
        applyToDialog(d);
        CrashGuard.hardenDialogWindow(d);
        return d;
    }

    /** 相册子目录名的显示：磁盘上的目录名始终是中文，英文模式在旁边注明含义。 */
    public static String dirLabel(String dir) {
        String en = t(dir);
        // In Chinese mode, or when the table has no entry, the name comes back unchanged. If the
        // table maps X to Y, the result is "X · Y".
        if (en == null || en.equals(dir)) return dir;
        return dir + " · " + en;
    }

    /**
     * Walks the tree depth first. Text and hint are checked separately, and setText or setHint is
     * called only when the translation differs from the current value.
     */
    private static void applyToView(View v) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence s = tv.getText();
            if (s != null && s.length() > 0) {
                String src = s.toString();
                String en = t(src);
                if (!en.equals(src)) tv.setText(en);
            }
            CharSequence h = tv.getHint();
            if (h != null && h.length() > 0) {
                String src = h.toString();
                String en = t(src);
                if (!en.equals(src)) tv.setHint(en);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) applyToView(g.getChildAt(i));
        }
    }

    private static Map<String, String> table() {
        // Fast path: once the table is published, no lock is taken.
        Map<String, String> m = sEn;
        if (m != null) return m;
        synchronized (I18n.class) {
            // Checked again under the lock, so two threads arriving together load the table only
            // once.
            if (sEn != null) return sEn;
            Context c = App.ctx();
            if (c == null) return null;
            Map<String, String> map = new HashMap<>();
            try (InputStream in = c.getResources().openRawResource(R.raw.i18n_en);
                 BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    // Lines with no tab, or with a tab in the first position (an empty key), are
                    // skipped. If a key repeats, the later line wins.
                    if (tab <= 0) continue;
                    map.put(unescape(line.substring(0, tab)), unescape(line.substring(tab + 1)));
                }
            } catch (Throwable e) {
                // 表读不出来时英文模式退回中文原文，不影响使用。
            }
            // Even after a read failure, the partly filled or empty map is cached and never
            // reloaded, so every missing string simply shows its Chinese source.
            sEn = map;
            return map;
        }
    }

    /** 表里的转义：\n 换行、\t 制表、\\ 反斜杠。 */
    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A lone backslash at the very end is kept as it is. \r becomes a carriage return, and
            // any other escaped character, including a second backslash, becomes that character
            // itself.
            if (ch == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'n') sb.append('\n');
                else if (n == 't') sb.append('\t');
                else if (n == 'r') sb.append('\r');
                else sb.append(n);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
