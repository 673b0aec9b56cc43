/*
 * Builds and shows a modal start-up cover dialog whose top image is a JPEG from the app's files
 * directory, or a landscape drawn on a Canvas when that file is missing or does not decode. show()
 * wires each button to one of three caller callbacks. The close[0] and changing[0] flags are
 * shared by the click handlers and the dismiss listener, so each way of closing runs a single
 * callback. saveCoverFromUri writes the file that loadCover and hasCustomCover read, and
 * clearCover deletes it so that loadCover falls back to the drawn scene.
 */
package com.dalvivex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 启动大封面。
 * 开屏图来自 files/cover.jpg；没有用户图时用内置山景兜底。
 */
public final class CoverDialog {

    /**
     * File name under getFilesDir() shared by loadCover, hasCustomCover, saveCoverFromUri and
     * clearCover; saving first writes to this name plus ".tmp".
     */
    private static final String COVER_FILE = "cover.jpg";
    /**
     * Upper bound in pixels for the longer side of a saved cover; for example a 4000x3000 photo is
     * stored at 1280x960.
     */
    private static final int COVER_MAX_SIDE = 1280;
    /**
     * JPEG quality on Bitmap.compress's 0–100 scale, used only when saving.
     */
    private static final int COVER_QUALITY = 82;

    /**
     * Not instantiable; every member is static.
     */
    private CoverDialog() {}

    /**
     * 显示启动大封面。onClose=进入应用；onHide=进「照片隐藏」；
     * onChange=点「换一张图」后关闭封面并回调。
     */
    public static void show(Activity act, final Runnable onClose, final Runnable onHide,
                            final Runnable onChange) {
        // With no usable activity the method returns before building anything, so none of the
        // three callbacks runs and the caller gets no signal.
        if (act == null || act.isFinishing()) return;
        // Density rounded to the nearest whole number with a floor of 1, used as the px-per-dp
        // multiplier for all sizes below; density 2.625 gives 3, so the 190dp banner is 570px, and
        // density 0.75 gives 1.
        final int d = Math.max(1, (int) (act.getResources().getDisplayMetrics().density + 0.5f));
        // One-element arrays let the anonymous listeners write flags that the dismiss listener
        // reads; close[0] becomes true once a button has already chosen its callback.
        final boolean[] close = new boolean[]{false};
        // 标记是用户点了「换一张图」关的弹窗：onDismiss 别误当成其它关闭方式再回调 onClose
        final boolean[] changing = new boolean[]{false};
        final Dialog dlg = new Dialog(act);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches cannot cancel the dialog, so the normal ways out are
        // the buttons.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);

        LinearLayout wrap = new LinearLayout(act);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackgroundColor(0xFF141D28);

        // 封面图 + 底部标题
        FrameLayout cover = new FrameLayout(act);
        cover.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, d * 190));
        ImageView civ = new ImageView(act);
        civ.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        civ.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The cover is decoded (or drawn) synchronously on the calling thread before the dialog is
        // shown; CENTER_CROP fills the fixed-height banner whatever the image's aspect ratio.
        civ.setImageBitmap(loadCover(act));
        cover.addView(civ);

        // 「换一张图」：关闭封面并回调 onChange
        final TextView swapBtn = new TextView(act);
        FrameLayout.LayoutParams swlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        swlp.gravity = Gravity.BOTTOM | Gravity.START;
        swlp.setMargins(d * 12, 0, 0, d * 12);
        swapBtn.setLayoutParams(swlp);
        swapBtn.setText(I18n.t("换一张图"));
        swapBtn.setTextColor(0xFFFFFFFF);
        swapBtn.setTextSize(11.5f);
        swapBtn.setPadding(d * 10, d * 5, d * 10, d * 5);
        swapBtn.setBackgroundDrawable(circleBg(0));         // 底色先清空，下面设 pill
        // This second call replaces the background set on the line above; the radius 14 is passed
        // to setCornerRadius, which takes pixels, so it is not multiplied by d.
        swapBtn.setBackgroundDrawable(pillBg(0x77000000, 14));
        swapBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag must be set before dismiss(), otherwise the dismiss listener would
                // treat this as an ordinary close and run onClose as well as onChange.
                changing[0] = true;
                dlg.dismiss();
                if (onChange != null) onChange.run();
            }
        });
        cover.addView(swapBtn);

        // 底部渐变罩 + 左侧大标题
        View shade = new View(act);
        // A 78dp band at the bottom of the banner, fading from translucent black at the bottom
        // edge to transparent, lies under the white title and subtitle.
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, d * 78);
        slp.gravity = Gravity.BOTTOM;
        shade.setLayoutParams(slp);
        shade.setBackgroundDrawable(new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xCC000000, 0x00000000}));
        cover.addView(shade);

        LinearLayout tcol = new LinearLayout(act);
        tcol.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.BOTTOM | Gravity.START;
        tlp.setMargins(d * 16, 0, d * 16, d * 14);
        tcol.setLayoutParams(tlp);
        TextView title = new TextView(act);
        title.setText(I18n.t("加密新玩法"));
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(21f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        tcol.addView(title);
        TextView subtitle = new TextView(act);
        subtitle.setText(I18n.t("把想说的话和小秘密，藏进一张画里"));
        subtitle.setTextColor(0xDDFFFFFF);
        subtitle.setTextSize(12f);
        subtitle.setPadding(0, d * 3, 0, 0);
        tcol.addView(subtitle);
        cover.addView(tcol);

        // 右上角「X」直接关闭封面 → 进入应用首页（等同进入应用）
        TextView xBtn = new TextView(act);
        // A fixed 30dp square with an oval background, so the close mark sits in a circle.
        FrameLayout.LayoutParams xlp = new FrameLayout.LayoutParams(d * 30, d * 30);
        xlp.gravity = Gravity.TOP | Gravity.END;
        xlp.setMargins(0, d * 10, d * 10, 0);
        xBtn.setLayoutParams(xlp);
        xBtn.setText("\u2715");                          // ✕
        xBtn.setTextColor(0xFFFFFFFF);
        xBtn.setTextSize(15f);
        xBtn.setGravity(Gravity.CENTER);
        xBtn.setBackgroundDrawable(circleBg(0x66000000));
        xBtn.setOnClickListener(new View.OnClickListener() {
            // Same order as the main enter button: flag first so the dismiss listener stays
            // silent, then dismiss, then onClose.
            public void onClick(View v) { close[0] = true; dlg.dismiss(); if (onClose != null) onClose.run(); }
        });
        cover.addView(xBtn);

        wrap.addView(cover);

        // 说明副标
        TextView desc = new TextView(act);
        // Each sentence goes through I18n.t separately, so each is looked up as its own key,
        // embedded newlines included, before the three results are joined.
        desc.setText(I18n.t("把想说的话、你的小秘密，写一句话藏进画里。\n")
                + I18n.t("发出去就是一张普通照片，肉眼看不见 —— 本来它就是加密的。\n\n")
                + I18n.t("别放助记词、私钥、密码。"));
        desc.setTextColor(0xFF9DB0C6);
        desc.setTextSize(12.5f);
        desc.setLineSpacing(d * 4, 1.0f);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlp.setMargins(d * 16, d * 14, d * 16, 0);
        desc.setLayoutParams(dlp);
        wrap.addView(desc);

        // 双大按钮：进入应用(主) / 进入照片隐藏(渐变 强调)
        LinearLayout btns = new LinearLayout(act);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.setMargins(d * 16, d * 14, d * 16, 0);
        btns.setLayoutParams(blp);

        // Width 0 with weight 1 on both buttons splits the row evenly; the second button adds a
        // 10dp start margin between them.
        TextView btnIn = pill(act, I18n.t("进入应用"), 0xFF2A3543, 0xFFDBE5F0, false);
        btnIn.setLayoutParams(new LinearLayout.LayoutParams(
                0, d * 46, 1f));
        btnIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { close[0] = true; dlg.dismiss(); if (onClose != null) onClose.run(); }
        });
        btns.addView(btnIn);

        TextView btnHid = pill(act, I18n.t("进入照片隐藏"), 0, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                0, d * 46, 1f);
        hlp.setMarginStart(d * 10);
        btnHid.setLayoutParams(hlp);
        btnHid.setOnClickListener(new View.OnClickListener() {
            // close[0] is also set on this path so the dismiss listener does not add an onClose
            // call after onHide.
            public void onClick(View v) { close[0] = true; dlg.dismiss(); if (onHide != null) onHide.run(); }
        });
        btns.addView(btnHid);
        wrap.addView(btns);

        // 分享下载链接：虚线框按钮
        TextView shareBtn = new TextView(act);
        shareBtn.setText(I18n.t("分享给朋友 · 附下载链接（钥匙）"));
        shareBtn.setTextColor(0xFF7FA8D8);
        shareBtn.setTextSize(12.5f);
        shareBtn.setGravity(Gravity.CENTER);
        shareBtn.setBackgroundDrawable(dashedBg(0xFF3D5470));
        LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, d * 42);
        shareLp.setMargins(d * 16, d * 10, d * 16, d * 16);
        shareBtn.setLayoutParams(shareLp);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sharing leaves the dialog open and touches neither flag, so it can be tapped any
                // number of times.
                MainActivity.shareDownloadLink(act);
            }
        });
        wrap.addView(shareBtn);

        // 其它方式关闭时等同「进入应用」(回调 onClose)
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dd) {
                // Covers dismissals that no button started; setting close[0] here also means a
                // repeated dismiss notification cannot run onClose twice.
                if (!close[0] && !changing[0]) { close[0] = true; if (onClose != null) onClose.run(); }
            }
        });

        dlg.setContentView(wrap);
        // Window tweaks are best-effort: if any step throws, the dialog is still shown with the
        // default window settings.
        try {
            Window w = dlg.getWindow();
            if (w != null) {
                // A transparent window background leaves the wrap's own colour as the only
                // backdrop; width is stretched to the screen while height follows the content.
                w.setBackgroundDrawable(new ColorDrawable(0));
                w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                w.setGravity(Gravity.CENTER);
            }
            CrashGuard.hardenDialogWindow(dlg);
        } catch (Throwable ignore) {}
        // If show() throws, the failure is logged and onClose runs, so the caller proceeds as if
        // the user had entered the app.
        try { dlg.show(); I18n.applyToDialog(dlg);} catch (Throwable e) {
            CrashGuard.note("CoverDialog.show", e);
            if (onClose != null) onClose.run();
        }
    }

    // ===== 封面图 =====

    /** 载封面图：有用户图时返回它，否则生成内置山景。 */
    public static Bitmap loadCover(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), COVER_FILE);
            // An empty file is treated as absent; a file that exists but fails to decode
            // (decodeFile returns null) also falls through to the drawn scene.
            if (f.exists() && f.length() > 0) {
                Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (b != null) return b;
            }
        } catch (Throwable ignore) { }
        // A new 720x420 bitmap is drawn on every call without this cover, nothing is cached.
        return renderCover(720, 420);               // 没有用户图时生成内置山景
    }

    /**
     * Checks only that a non-empty file exists; it does not decode it, so it can report true while
     * loadCover still falls back.
     */
    public static boolean hasCustomCover(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), COVER_FILE);
            return f.exists() && f.length() > 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Two-pass load: read the image size only, pick a power-of-two sample, decode, trim to
     * COVER_MAX_SIDE if needed, then write a JPEG through a temp file. Returns true only when both
     * compress and rename succeed.
     */
    public static boolean saveCoverFromUri(Context ctx, Uri uri) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds the first decode fills only outWidth/outHeight and allocates
            // no pixels; the stream is then closed and reopened for the real decode.
            opts.inJustDecodeBounds = true;
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return false;
            BitmapFactory.decodeStream(in, null, opts);
            try { in.close(); } catch (Throwable ignore) {}
            // Unreadable or non-image content leaves the bounds at 0 or -1, ending here with
            // false.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return false;

            int sample = 1;
            int longSide = Math.max(opts.outWidth, opts.outHeight);
            while (longSide / sample > COVER_MAX_SIDE) sample *= 2;
            BitmapFactory.Options real = new BitmapFactory.Options();
            real.inSampleSize = sample;
            real.inPreferredConfig = Bitmap.Config.ARGB_8888;
            in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return false;
            Bitmap src = BitmapFactory.decodeStream(in, null, real);
            try { in.close(); } catch (Throwable ignore) {}
            if (src == null) return false;

            Bitmap out = src;
            int w = src.getWidth();
            int h = src.getHeight();
            int curLong = Math.max(w, h);
            // inSampleSize is only a hint to the decoder, so the long side is checked again; a
            // 2000x1500 result gets s = 0.64 and becomes 1280x960.
            if (curLong > COVER_MAX_SIDE) {
                float s = COVER_MAX_SIDE / (float) curLong;
                out = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * s)),
                        Math.max(1, Math.round(h * s)), true);
            }

            // The JPEG goes to the temp file first, so a failed compress leaves any existing cover
            // file untouched.
            File dst = new File(ctx.getFilesDir(), COVER_FILE);
            File tmp = new File(ctx.getFilesDir(), COVER_FILE + ".tmp");
            boolean ok = false;
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(tmp);
                ok = out.compress(Bitmap.CompressFormat.JPEG, COVER_QUALITY, os);
            } finally {
                if (os != null) try { os.close(); } catch (Throwable ignore) { }
            }
            if (ok) {
                // The old cover is deleted before renaming; if renameTo then fails the method
                // returns false and no cover file remains.
                if (dst.exists()) {
                    try { dst.delete(); } catch (Throwable ignore) {}
                }
                ok = tmp.renameTo(dst);
            }
            // out is src when no scaling happened, so only a distinct scaled copy is recycled
            // separately before the source.
            if (out != src) out.recycle();
            src.recycle();
            return ok;
        } catch (Throwable e) {
            // Any exception, including a failed openInputStream or an out-of-memory decode, is
            // logged and reported as false.
            CrashGuard.note("CoverDialog.saveCoverFromUri", e);
            return false;
        }
    }

    /**
     * Removes only the cover file; afterwards loadCover draws the built-in scene and
     * hasCustomCover returns false.
     */
    public static void clearCover(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), COVER_FILE);
            if (f.exists()) f.delete();
        } catch (Throwable ignore) { }
    }

    // ===== 细节=====

    private static TextView pill(Activity act, String txt, int bg, int fg, boolean grad) {
        TextView tv = new TextView(act);
        tv.setText(txt);
        tv.setTextSize(13.5f);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(fg);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        // The gradient branch ignores bg. The corner radius is 12dp scaled by the exact float
        // density, not the rounded d used in show().
        if (grad) {
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFF7C3AED, 0xFFA855F7});
            gd.setCornerRadius(12 * act.getResources().getDisplayMetrics().density);
            tv.setBackgroundDrawable(gd);
        } else {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(bg);
            gd.setCornerRadius(12 * act.getResources().getDisplayMetrics().density);
            tv.setBackgroundDrawable(gd);
        }
        return tv;
    }

    /** 圆角纯色背景（「换一张图」用）。 */
    private static Drawable pillBg(int color, int radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(radius);
        return gd;
    }

    /** 实心圆形背景(关闭钮用)。 */
    private static Drawable circleBg(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setShape(GradientDrawable.OVAL);
        return gd;
    }

    /** 虚线框描边(分享链接按钮用)。虚线设置失败时回退单色细框。 */
    private static Drawable dashedBg(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0x00000000);
        gd.setCornerRadius(12);
        try {
            // 2px stroke with 6px dashes and 6px gaps, all raw pixels, around a transparent fill.
            gd.setStroke(2, color, 6, 6);       // width, color, dashWidth, dashGap
        } catch (Throwable t) {
            gd.setStroke(2, color);             // 回退:实线
        }
        return gd;
    }

    /**
     * 内置山景兜底封面（无用户 cover.jpg 时用）。
     * 纯矢量画：天空、太阳、山、水面、飞鸟。
     */
    private static Bitmap renderCover(int W, int H) {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);

        // 天空渐变（上深蓝，下暖金）
        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Sky gradient covers the top 62% of the height; the water rectangle below starts at the
        // same 0.62H line, so the two meet without a gap.
        sp.setShader(new LinearGradient(0, 0, 0, H * 0.62f,
                new int[]{0xFF12294A, 0xFF2D5F7A, 0xFFC98B3A, 0xFFE8A24C},
                new float[]{0f, 0.38f, 0.75f, 1f}, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, W, H * 0.62f, sp);

        // 金色日月光晕
        float sx = W * 0.72f, sy = H * 0.36f;
        Paint hp = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Halo radius is 0.30H (126px at H=420), fading from semi-opaque at the centre to fully
        // transparent at its edge; the solid sun disc on top has radius 0.052H (about 21.8px).
        hp.setShader(new RadialGradient(sx, sy, H * 0.30f,
                0x66FFE3B0, 0x00FFE3B0, Shader.TileMode.CLAMP));
        cv.drawCircle(sx, sy, H * 0.30f, hp);
        Paint sunp = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunp.setColor(0xFFFFE9BE);
        cv.drawCircle(sx, sy, H * 0.052f, sunp);

        // 远山（浅）+ 近山（深）
        Path far = ridge(W, H, 0.60f, 0.10f, 3);
        cv.drawPath(far, fillRidge(H, 0xFF3C5A6B, 0xFF2A4152));
        Path near = ridge(W, H, 0.70f, 0.13f, 5);
        cv.drawPath(near, fillRidge(H, 0xFF26333D, 0xFF161F27));

        // 水面
        Paint wp = new Paint(Paint.ANTI_ALIAS_FLAG);
        wp.setShader(new LinearGradient(0, H * 0.62f, 0, H,
                new int[]{0xFF8A5A34, 0xFF3B4B57, 0xFF16202B},
                new float[]{0f, 0.35f, 1f}, Shader.TileMode.CLAMP));
        cv.drawRect(0, H * 0.62f, W, H, wp);

        // 水面倒影短横
        Paint rp = new Paint(Paint.ANTI_ALIAS_FLAG);
        rp.setColor(0x33FFD9A0);
        rp.setStrokeWidth(1.6f);
        // Twelve short lines step down from 0.64H by 0.03H each, ending at 0.97H; widths cycle
        // through 0.16, 0.25, 0.34, 0.43 of W and shift right by 0, 0.02 or 0.04W. For i = 5: y =
        // 0.79H, width 0.25W, start x = sx − 0.125W + 0.04W.
        for (int i = 0; i < 12; i++) {
            float y = H * (0.64f + (i * 0.03f));
            float w = W * (0.16f + (i % 4) * 0.09f);
            float x = sx - w / 2f + (i % 3) * W * 0.02f;
            cv.drawLine(x, y, x + w, y, rp);
        }

        // 几只小鸟（线条）
        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
        bp.setColor(0x99222B36);
        bp.setStrokeWidth(2.4f);
        bp.setStyle(Paint.Style.STROKE);
        float[][] birds = {{0.22f, 0.22f, 1f}, {0.30f, 0.17f, 0.75f}, {0.16f, 0.28f, 0.66f}};
        for (float[] p : birds) {
            // Each row is {x fraction, y fraction, size factor}; s is the half-span, so the first
            // bird at W = 720 spans 28.8px.
            float bx = W * p[0], by = H * p[1], s = p[2] * W * 0.02f;
            android.graphics.Path pb = new android.graphics.Path();
            // Two quadratic arcs form the wings: tips at (bx ± s, by), meeting at a centre just
            // above by, with control points 0.55s higher so each wing bows upward; stroke style
            // draws only the outline.
            pb.moveTo(bx - s, by);
            pb.quadTo(bx - s * 0.4f, by - s * 0.55f, bx, by - s * 0.05f);
            pb.quadTo(bx + s * 0.4f, by - s * 0.55f, bx + s, by);
            cv.drawPath(pb, bp);
        }

        return b;
    }

    /**
     * Builds a closed shape from the bottom-left corner, up to 0.2·amp above base, then `waves`
     * quadratic arcs of equal width W/waves, each with its control point at the arc's middle x and
     * height base−amp and its end at base−0.25·amp, then down to the bottom-right corner. For the
     * far ridge at H = 420, arcs run from about y 243 with controls at y 210.
     */
    private static Path ridge(int W, int H, float base, float amp, int waves) {
        Path p = new Path();
        p.moveTo(0, H);
        p.lineTo(0, H * (base - amp * 0.2f));
        for (int i = 0; i < waves; i++) {
            float x1 = W * ((i + 1) / (float) waves);
            float cx = (0.5f + i) / waves * W;
            float cy = H * (base - amp);
            p.quadTo(cx, cy, x1, H * (base - amp * 0.25f));
        }
        p.lineTo(W, H);
        p.close();
        return p;
    }

    /**
     * The gradient runs over a fixed band from 0.40H to 0.75H whatever the ridge's own height;
     * CLAMP repeats the end colours above and below that band.
     */
    private static Paint fillRidge(int H, int c1, int c2) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, H * 0.40f, 0, H * 0.75f,
                c1, c2, Shader.TileMode.CLAMP));
        return p;
    }
}
