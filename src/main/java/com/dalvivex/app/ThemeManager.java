/*
 * Persists a theme index and a custom background color in one private preferences file, and
 * applies them to an Activity in two steps. apply sets the style for the stored index before
 * content is inflated. applyCustomIfActive then acts only when that index is CUSTOM: it repaints
 * the window, decor view and system bars with the stored color and walks the view tree. The walk
 * recolors opaque-white color backgrounds, ripple layer strokes, the strokes of a fixed set of
 * recognized shape drawables, and text whose color matches the light palette. Each replacement
 * color is picked by the BT.601 luma of the background.
 */
package com.dalvivex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * 主题管理 — 6 套预设 + 1 套自定义，持久化。
 *
 * Activity 入口调用：
 *  - apply(Activity)  setContentView 前调用，设置对应的 style。
 *  - applyCustomIfActive(Activity)  setContentView 后调用，
 *                     若是自定义主题则重绘窗口底、decorView、状态栏/导航栏，
 *                     并递归覆写整棵视图树。
 *
 * 自定义主题无法用静态 style，运行时走"overlay"路径：
 *  1. 把 window 底色换成选中的背景色
 *  2. decorView 也换成同一颜色
 *  3. 状态栏 / 导航栏颜色及图标明暗按 luma 自适应
 *  4. 视图树中参与着色的 drawable 与文字色按 bg 派生
 */
public final class ThemeManager {

    /** 6 套预设 + 1 套自定义 = 共 7 个条目。 */
    public static final int GREEN      = 0;
    public static final int BLUEGRAY   = 1;
    public static final int PURPLE     = 2;
    public static final int PINK       = 3;
    public static final int YELLOW     = 4;
    public static final int WHITE      = 5;
    public static final int CUSTOM     = 6;
    /**
     * COUNT is the bound that get and set validate against; PRESET_COUNT matches the six entries
     * of SWATCH and NAMES, which leave out CUSTOM.
     */
    public static final int COUNT      = 7;  // 含自定义
    public static final int PRESET_COUNT = 6;

    /** 自定义主题的默认底色。已经持久化过的自定义色值优先于此默认值。 */
    public static final int DEFAULT_CUSTOM_BG = 0xFF1F2937;

    /**
     * Both keys live in the same preferences file named by PREF.
     */
    private static final String KEY = "theme_id", KEY_CUSTOM_BG = "custom_bg";
    private static final String PREF = "dalvivex_ui_state";

    /**
     * The CUSTOM index resolves to the White style, so the runtime overlay recolors on top of
     * white-theme resources.
     */
    private static final int CUSTOM_BASE_STYLE = R.style.Theme_DalviVex_White;
    /** 各主题对应的 style id，顺序必须与 GREEN~CUSTOM 对齐；自定义以白色主题为底。 */
    private static final int[] STYLE_RES = {
            R.style.Theme_DalviVex_Green,
            R.style.Theme_DalviVex_BlueGray,
            R.style.Theme_DalviVex_Purple,
            R.style.Theme_DalviVex_Pink,
            R.style.Theme_DalviVex_Yellow,
            R.style.Theme_DalviVex_White,
            CUSTOM_BASE_STYLE
    };

    /** 主题选择器上展示的色板颜色（各预设的 bg 色）。 */
    public static final int[] SWATCH = {
            0xFFE9F6EE, 0xFFEDF1F9, 0xFFF1ECFA,
            0xFFFCEFF2, 0xFFFBF6E4, 0xFFFFFFFF
    };
    /** 展示名称，与 SWATCH 顺序对齐。 */
    public static final int[] NAMES = {
            R.string.theme_name_green,
            R.string.theme_name_bluegray,
            R.string.theme_name_purple,
            R.string.theme_name_pink,
            R.string.theme_name_yellow,
            R.string.theme_name_white
    };

    // ===== 持久化 =====
    public static int get(Context c) {
        try {
            int v = c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY, GREEN);
            // A missing key yields GREEN, and so does a stored value outside 0..6; any exception
            // also falls back to GREEN, so callers only ever see a valid index.
            return (v < 0 || v >= COUNT) ? GREEN : v;
        } catch (Throwable t) { return GREEN; }
    }

    public static void set(Context c, int v) {
        try {
            // Out-of-range input is stored as GREEN rather than rejected, and the write is
            // asynchronous through apply().
            if (v < 0 || v >= COUNT) v = GREEN;
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(KEY, v).apply();
        } catch (Throwable ignore) {}
    }

    /** 取当前自定义底色（ARGB）。未选过时返回 DEFAULT_CUSTOM_BG。 */
    public static int getCustomBg(Context c) {
        try {
            // Any stored int is returned unchecked, since every int is a valid ARGB value.
            return c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getInt(KEY_CUSTOM_BG, DEFAULT_CUSTOM_BG);
        } catch (Throwable t) {
            return DEFAULT_CUSTOM_BG;
        }
    }

    /** 保存自定义底色（强制不透明）。 */
    public static void setCustomBg(Context c, int argb) {
        try {
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit().putInt(KEY_CUSTOM_BG, argb | 0xFF000000).apply();
        } catch (Throwable ignore) {}
    }

    // ===== 窗口色 overlay（仅自定义需要；预设靠 style）=====

    /** **必须在 setContentView 之前**调用。只调 setTheme。*/
    public static void apply(Activity a) {
        // get() only returns 0..6, so the STYLE_RES lookup stays in bounds; if setTheme throws,
        // the activity keeps whatever theme it already had.
        try { a.setTheme(STYLE_RES[get(a)]); } catch (Throwable ignore) {}
    }

    /** **必须在 setContentView 之后**调用。
     *  当存储当前为预设主题时，本方法无操作。 */
    public static void applyCustomIfActive(Activity a) {
        try {
            // The stored color is read only when CUSTOM is active; for presets nothing is touched.
            if (get(a) == CUSTOM) applyCustomColors(a, getCustomBg(a));
        } catch (Throwable ignore) {}
    }

    /** 实际做覆写，窗口底、状态栏 / 导航栏、视图树背景和文字都按 bg 处理。 */
    public static void applyCustomColors(Activity a, int bg) {
        // bg is used exactly as passed, with no alpha forcing here, unlike setCustomBg.
        Window w = a.getWindow();
        View decor = w.getDecorView();

        // 1) 窗口底
        w.setBackgroundDrawable(new ColorDrawable(bg));

        // 2) decor 也染上
        decor.setBackgroundColor(bg);

        // 3) 状态栏 / 导航栏颜色 + 文字色
        w.setStatusBarColor(bg);
        w.setNavigationBarColor(bg);
        // A "light" bar appearance means dark icons, so a dark bg passes false to get light icons.
        boolean dark = isDarkBg(bg);
        try {
            androidx.core.view.WindowInsetsControllerCompat c =
                    WindowCompat.getInsetsController(w, decor);
            // 背景深 → 状态栏字白；浅 → 字深
            c.setAppearanceLightStatusBars(!dark);
            c.setAppearanceLightNavigationBars(!dark);
        } catch (Throwable ignore) {}

        // 4) 递归覆写视图树的 drawable 和文字色
        ensureThemedMap(a);
        tintTree(decor, a, bg);
    }

    // ===== 亮度 / 衍生色 =====

    /** ITU-R BT.601 亮度 [0,1]。 */
    public static float luma(int rgb) {
        int r = Color.red(rgb), g = Color.green(rgb), b = Color.blue(rgb);
        // The weights sum to 1, so white gives 1.0. For DEFAULT_CUSTOM_BG 0xFF1F2937 (31, 41, 55)
        // the sum is 39.6 / 255 ≈ 0.155, which is below DARK_LUMA, so it counts as dark.
        return (0.299f*r + 0.587f*g + 0.114f*b) / 255f;
    }

    public static boolean isDarkBg(int bg) { return luma(bg) < DARK_LUMA; }

    private static final float DARK_LUMA = 0.55f;

    /** 线性插值。 */
    public static int mix(int a, int b, float t) {
        // Alpha is ignored and the result is opaque; t = 0 returns a's RGB and t = 1 returns b's.
        float inv = 1f - t;
        int r = Math.round(Color.red(a)   * inv + Color.red(b)   * t);
        int g = Math.round(Color.green(a) * inv + Color.green(b) * t);
        int bl = Math.round(Color.blue(a)  * inv + Color.blue(b)  * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /** 线条色：bg 向黑走 12%（浅底）/ 向白走 16%（深底）。 */
    public static int deriveLine(int bg) {
        // For dark 0xFF1F2937, each channel moves 16% toward 255, giving (67, 75, 87) =
        // 0xFF434B57. For white, each channel becomes 255 × 0.88 ≈ 224, giving 0xFFE0E0E0.
        return isDarkBg(bg) ? mix(bg, 0xFFFFFFFF, 0.16f) : mix(bg, 0xFF000000, 0.12f);
    }

    // 各类文字色：按底色深浅取对应色
    public static int textMain   (int bg) { return isDarkBg(bg) ? TXT_DARK_BG  : TXT_LIGHT_BG;  }
    public static int textSub    (int bg) { return isDarkBg(bg) ? TXT2_DARK_BG : TXT2_LIGHT_BG; }
    public static int textHint   (int bg) { return isDarkBg(bg) ? TXT3_DARK_BG : TXT3_LIGHT_BG; }
    public static int textAcc    (int bg) { return isDarkBg(bg) ? ACC_DARK_BG  : ACC_LIGHT_BG;  }
    public static int textErr    (int bg) { return isDarkBg(bg) ? ERR_DARK_BG  : ERR_LIGHT_BG;  }
    public static int textOk     (int bg) { return isDarkBg(bg) ? OK_DARK_BG   : OK_LIGHT_BG;   }
    public static int textWarn   (int bg) { return isDarkBg(bg) ? WARN_DARK_BG : WARN_LIGHT_BG; }

    private static final int TXT_DARK_BG  = 0xFFF2F5FA;
    private static final int TXT2_DARK_BG = 0xFFAEBBCE;
    private static final int TXT3_DARK_BG = 0xFF8593A8;
    private static final int ACC_DARK_BG  = 0xFF8FB8FF;
    private static final int ERR_DARK_BG  = 0xFFF87171;
    private static final int OK_DARK_BG   = 0xFF4ADE80;
    private static final int WARN_DARK_BG = 0xFFFBBF24;

    /**
     * These light-theme colors are the exact values mapTextColor looks for, and some are
     * package-visible so ThemePreviewView can draw with them.
     */
    static final int TXT_LIGHT_BG  = 0xFF1A2233;
    static final int TXT2_LIGHT_BG = 0xFF5A6B82;
    private static final int TXT3_LIGHT_BG = 0xFF94A3B8;
    static final int ACC_LIGHT_BG  = 0xFF2563EB;
    private static final int ERR_LIGHT_BG  = 0xFFDC2626;
    private static final int OK_LIGHT_BG   = 0xFF16A34A;
    private static final int WARN_LIGHT_BG = 0xFFD97706;

    // ===== 视图树覆写 =====

    /** 参与着色的 9 个 drawable id。 */
    private static final int[] THEMED_DRAWABLES = {
            R.drawable.card_bg, R.drawable.input_bg, R.drawable.out_bg,
            R.drawable.seg_bg, R.drawable.qr_white_bg,
            R.drawable.cam_bg, R.drawable.net_status_bg,
            R.drawable.divider_line, R.drawable.palette_btn_bg
    };

    /** 惰性构建的"drawable ConstantState → id"映射。第一次覆写时创建。 */
    private static Map<Drawable.ConstantState, Integer> sThemedMap;

    private static synchronized void ensureThemedMap(Context c) {
        // The map is built once per process and guarded by synchronized; lookups match a
        // background only when its ConstantState equals one stored here.
        if (sThemedMap != null) return;
        HashMap<Drawable.ConstantState, Integer> map = new HashMap<>();
        for (int id : THEMED_DRAWABLES) {
            try {
                // An id that fails to load or has no ConstantState is skipped, so the map can hold
                // fewer than nine entries.
                Drawable d = ContextCompat.getDrawable(c, id);
                if (d != null && d.getConstantState() != null)
                    map.put(d.getConstantState(), id);
            } catch (Throwable ignore) {}
        }
        sThemedMap = map;
    }

    private static Integer themedIdOf(Drawable d) {
        if (sThemedMap == null || d == null) return null;
        Drawable.ConstantState c = d.getConstantState();
        return c == null ? null : sThemedMap.get(c);
    }

    /** 把任意 dp 值转成 px（用于从 bg 色派生 1dp 边框）。 */
    private static int dp(Context c, float d) {
        // Adding 0.5 rounds to the nearest pixel, so 1dp at density 2.75 gives 3.25, which becomes
        // 3px.
        return (int) (d * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 递归遍历视图树，按 bg 重染 drawable 和文字。 */
    private static void tintTree(View root, Context ctx, int bg) {
        if (root == null) return;
        Drawable bgd = root.getBackground();
        // The background is recolored before children are visited, so a parent's white
        // ColorDrawable already equals bg when onCustomBg checks a child's text.
        if (bgd != null) tintBackground(bgd, root, ctx, bg);

        // Button extends TextView, so buttons are excluded explicitly and keep their text colors.
        if (root instanceof TextView && !(root instanceof Button)) {
            tintText(((TextView) root), bg);
        }

        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                tintTree(vg.getChildAt(i), ctx, bg);
            }
        }
    }

    private static void tintBackground(Drawable d, View host, Context ctx, int bg) {
        if (d instanceof ColorDrawable) {
            ColorDrawable cd = (ColorDrawable) d;
            int cur = cd.getColor();
            // Only exact opaque white is replaced; mutate() gives this view its own state so other
            // users of the same drawable are unaffected.
            if (cur == 0xFFFFFFFF) {
                // 相机占位保持原色；其他纯白背景换成 bg
                if (host.getId() == R.id.camPlaceholder) return;
                cd.mutate();
                cd.setColor(bg);
            }
        } else if (d instanceof RippleDrawable) {
            RippleDrawable r = (RippleDrawable) d;
            // Every GradientDrawable layer of a ripple gets the 1dp line stroke, whether or not it
            // is in THEMED_DRAWABLES.
            for (int i = 0; i < r.getNumberOfLayers(); i++) {
                Drawable layer = r.getDrawable(i);
                if (layer instanceof GradientDrawable) {
                    layer.mutate();
                    ((GradientDrawable) layer).setStroke(dp(ctx, 1), deriveLine(bg));
                }
            }
        } else if (d instanceof GradientDrawable) {
            Integer id = themedIdOf(d);
            if (id == null) return;
            GradientDrawable g = (GradientDrawable) d;
            g.mutate();
            // divider_line is a filled line, so it takes the line color as its fill; the other
            // recognized shapes keep their fill and get a 1dp stroke instead.
            if (id == R.drawable.divider_line) g.setColor(deriveLine(bg));
            else g.setStroke(dp(ctx, 1), deriveLine(bg));
        }
    }

    private static void tintText(TextView t, int bg) {
        // Text is recolored only when its nearest background is bg itself, so text sitting on a
        // white card keeps its light-palette color.
        if (!onCustomBg(t, bg)) return;
        int cur = t.getCurrentTextColor();
        // A result of 0 means no palette match; no palette value is 0 because all are opaque.
        int derived = mapTextColor(cur, bg);
        if (derived != 0) t.setTextColor(derived);
        // hint 色单独调整
        if (t instanceof EditText) {
            try {
                android.content.res.ColorStateList hl = t.getHintTextColors();
                if (hl != null) {
                    // The hint is matched by its default color, and the whole state list is
                    // replaced with that single color.
                    int hc = mapTextColor(hl.getDefaultColor(), bg);
                    if (hc != 0) t.setHintTextColor(android.content.res.ColorStateList.valueOf(hc));
                }
            } catch (Throwable ignore) {}
        }
    }

    private static int mapTextColor(int cur, int bg) {
        if (cur == TXT_LIGHT_BG)  return textMain(bg);
        if (cur == TXT2_LIGHT_BG) return textSub(bg);
        if (cur == TXT3_LIGHT_BG) return textHint(bg);
        if (cur == ACC_LIGHT_BG)  return textAcc(bg);
        if (cur == ERR_LIGHT_BG)  return textErr(bg);
        if (cur == OK_LIGHT_BG)   return textOk(bg);
        if (cur == WARN_LIGHT_BG) return textWarn(bg);
        return 0;
    }

    /** 该 view 是否在"背景 == bg"的上下文里（自己或父链中最近的背景）。 */
    private static boolean onCustomBg(View v, int bg) {
        View cur = v;
        // The first background found up the parent chain decides the result. Text inside a
        // recognized card reads 0xFFFFFFFF, which is false unless bg is white.
        while (cur != null) {
            Drawable bd = cur.getBackground();
            if (bd != null) {
                int bc = bgColorOf(bd);
                return bc != Integer.MIN_VALUE && bc == bg;
            }
            ViewParent p = cur.getParent();
            cur = (p instanceof View) ? (View) p : null;
        }
        return false;
    }

    /** 取 drawable 对应的不透明底色；无法判定返回 Integer.MIN_VALUE。 */
    private static int bgColorOf(Drawable d) {
        // A ColorDrawable returns its color as-is, and a ripple is judged by its first layer.
        if (d instanceof ColorDrawable) return ((ColorDrawable) d).getColor();
        if (d instanceof RippleDrawable) {
            RippleDrawable r = (RippleDrawable) d;
            return r.getNumberOfLayers() > 0 ? bgColorOf(r.getDrawable(0)) : Integer.MIN_VALUE;
        }
        if (d instanceof GradientDrawable) {
            Integer id = themedIdOf(d);
            // Recognized shapes other than divider_line count as white cards; unrecognized shapes
            // and divider_line fall through to "unknown".
            if (id != null && id != R.drawable.divider_line) return 0xFFFFFFFF; // 主题卡片视为白底
        }
        return Integer.MIN_VALUE;
    }

    private ThemeManager() {}
}
