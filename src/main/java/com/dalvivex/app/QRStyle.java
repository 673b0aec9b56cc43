/*
 * Turns text into a styled QR bitmap and can wrap it in a decorative frame, drawing everything
 * with Canvas primitives rather than ZXing's own image output. render asks ZXing for the bare
 * BitMatrix and scales each module to a whole number of pixels. It paints the data modules with
 * drawDot, skipping the three finder squares that isInEyeZone marks, then paints those squares
 * with drawEye and, if asked, rounds the corners with applyOutline. decorateWithFrame takes that
 * bitmap, builds a larger canvas sized by frameScale, fills a shape from buildFramePath, lays a
 * white plate on it and centers the code. When either stage fails it returns null or the unframed
 * bitmap instead of throwing.
 */
package com.dalvivex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 美观可控的 QR（纯 Canvas 渲染）。
 *
 *  - 点阵样式：方点 / 圆点 / 平滑点 / 钻石点
 *  - 定位眼：方 / 圆角 / 圆 三种外框 + 统一中心码
 *  - 配色：一组预置配色（纯色或渐变）
 *  - 外形轮廓：圆角 / 大圆角
 *  - 外框：圆角矩形 / 圆 / 方圆 / 爱心 / 星形 / 盾牌 / 花形
 */
public final class QRStyle {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private QRStyle() {}

    // ---------- 调色板 ----------
    public static final class Palette {
        /**
         * fg2 is read only when gradient is true; the solid palettes repeat fg in it, so either
         * field gives the same color.
         */
        public final String name; public final int fg, fg2, bg; public final boolean gradient;
        public Palette(String name, int fg, int fg2, int bg, boolean gradient) {
            this.name = name; this.fg = fg; this.fg2 = fg2; this.bg = bg; this.gradient = gradient;
        }
    }

    /**
     * Each name goes through I18n.t once, while the class initializes, and the final field keeps
     * that result. The last entry reverses the usual scheme, a light code on a dark background,
     * which isLightBackground reports as not light.
     */
    public static final Palette[] PALETTES = new Palette[]{
            new Palette(I18n.t("经典黑"), 0xFF000000, 0xFF000000, 0xFFFFFFFF, false),
            new Palette(I18n.t("藏青"), 0xFF1A2233, 0xFF1A2233, 0xFFFFFFFF, false),
            new Palette(I18n.t("深蓝"), 0xFF2563EB, 0xFF2563EB, 0xFFFFFFFF, false),
            new Palette(I18n.t("墨绿"), 0xFF15803D, 0xFF15803D, 0xFFFFFFFF, false),
            new Palette(I18n.t("暗红"), 0xFFB91C1C, 0xFFB91C1C, 0xFFFFFFFF, false),
            new Palette(I18n.t("紫"), 0xFF7C3AED, 0xFF7C3AED, 0xFFFFFFFF, false),
            new Palette(I18n.t("橙"), 0xFFEA580C, 0xFFEA580C, 0xFFFFFFFF, false),
            new Palette(I18n.t("青"), 0xFF0891B2, 0xFF0891B2, 0xFFFFFFFF, false),
            new Palette(I18n.t("蓝紫渐变"), 0xFF2563EB, 0xFF7C3AED, 0xFFFFFFFF, true),
            new Palette(I18n.t("青蓝渐变"), 0xFF06B6D4, 0xFF2563EB, 0xFFFFFFFF, true),
            new Palette(I18n.t("绿青渐变"), 0xFF16A34A, 0xFF0891B2, 0xFFFFFFFF, true),
            new Palette(I18n.t("橙红渐变"), 0xFFEA580C, 0xFFDC2626, 0xFFFFFFFF, true),
            new Palette(I18n.t("深底浅码"), 0xFFE8EEF7, 0xFFE8EEF7, 0xFF1A2233, false),
    };

    // ---------- 点阵 / 眼样式枚举 ----------
    public static final int DOT_SQUARE = 0, DOT_ROUND = 1, DOT_SMOOTH = 2, DOT_DIAMOND = 3;
    /**
     * In drawEye the eye styles differ only in corner radius; EYE_SQUARE and any unknown value
     * take the plain-rectangle branch.
     */
    public static final int EYE_SQUARE = 0, EYE_ROUND = 1, EYE_CIRCLE = 2;
    /**
     * render skips applyOutline for OUTLINE_SQUARE, and applyOutline itself returns early for any
     * value other than the two rounded ones.
     */
    public static final int OUTLINE_SQUARE = 0, OUTLINE_ROUND = 1, OUTLINE_ROUND_BIG = 2;

    /** 外框样式（覆盖在整码外围） */
    public static final int FRAME_NONE = 0, FRAME_ROUND_RECT = 1, FRAME_CIRCLE = 2, FRAME_SQUIRCLE = 3,
            FRAME_HEART = 4, FRAME_STAR = 5, FRAME_SHIELD = 6, FRAME_FLOWER = 7;

    /**
     * 渲染 QR 位图。
     * @param qrSizePx 二维码整图边长（px）
     */
    public static Bitmap render(String content, int qrSizePx, String ecLevel, int dotStyle, int eyeStyle,
                                Palette p, int margin) {
        // Same as the full overload, with square corners.
        return render(content, qrSizePx, ecLevel, dotStyle, eyeStyle, OUTLINE_SQUARE, p, margin);
    }

    /**
     * Returns null instead of throwing when ZXing rejects the content or drawing fails. The bitmap
     * side is a whole multiple of the module count, so it can be smaller than qrSizePx.
     */
    public static Bitmap render(String content, int qrSizePx, String ecLevel, int dotStyle, int eyeStyle,
                                int outlineStyle, Palette p, int margin) {
        try {
            Map<com.google.zxing.EncodeHintType, Object> hints = new HashMap<>();
            hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8");
            // margin is measured in modules here, so the matrix carries that many blank modules on
            // each side; the same value later offsets the finder positions.
            hints.put(com.google.zxing.EncodeHintType.MARGIN, margin);
            hints.put(com.google.zxing.EncodeHintType.ERROR_CORRECTION, levelOf(ecLevel));

            // Width and height 0 ask for the smallest matrix, one cell per module, so count below
            // is the module count plus both quiet zones.
            com.google.zxing.common.BitMatrix m =
                    new com.google.zxing.MultiFormatWriter().encode(content,
                            BarcodeFormat.QR_CODE, 0, 0, hints);

            int count = m.getWidth();
            if (count <= 0) return null;
            // Integer division floors the module size so every module lands on whole pixels. For
            // example, a 25-module matrix at 512 px gives unit 20 and a 500 px bitmap, and any
            // request smaller than count still gets unit 1.
            int unit = Math.max(1, qrSizePx / count);
            int size = unit * count;

            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(out);
            cv.drawColor(p.bg);

            Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);
            fg.setStyle(Paint.Style.FILL);
            // The gradient runs along the bitmap's diagonal, fg at top-left to fg2 at
            // bottom-right, so each dot takes its color from its position.
            if (p.gradient) fg.setShader(new LinearGradient(0, 0, size, size, p.fg, p.fg2, Shader.TileMode.CLAMP));
            else fg.setColor(p.fg);

            // 数据区点（跳过定位眼区域）
            for (int y = 0; y < count; y++) {
                for (int x = 0; x < count; x++) {
                    if (!m.get(x, y)) continue;
                    // Finder squares are skipped here and redrawn whole by drawEye; other fixed
                    // patterns, such as alignment squares, are drawn as ordinary dots.
                    if (isInEyeZone(x, y, count, margin)) continue;
                    drawDot(cv, fg, x * (float) unit, y * (float) unit, unit, dotStyle);
                }
            }

            // 三个定位眼按样式绘制
            Paint eyeFg = new Paint(Paint.ANTI_ALIAS_FLAG);
            eyeFg.setStyle(Paint.Style.FILL);
            // Uses the same diagonal shader span as the dot paint, so the eyes match the gradient
            // at their positions.
            if (p.gradient) eyeFg.setShader(new LinearGradient(0, 0, size, size, p.fg, p.fg2, Shader.TileMode.CLAMP));
            else eyeFg.setColor(p.fg);

            int eyeModules = 7;
            // Finder squares sit flush against the quiet zone. With count 25 and margin 2, the
            // right and bottom ones span modules 16 to 22. A QR code has no bottom-right finder,
            // so only three are drawn.
            int left = margin, right = count - margin - eyeModules, top = margin;
            drawEye(cv, eyeFg, p.bg, left, top, eyeModules, unit, eyeStyle);      // 左上
            drawEye(cv, eyeFg, p.bg, right, top, eyeModules, unit, eyeStyle);     // 右上
            drawEye(cv, eyeFg, p.bg, left, count - margin - eyeModules, eyeModules, unit, eyeStyle); // 左下

            // 外形轮廓：用背景色把四角抹圆（中央区域不动）
            if (outlineStyle != OUTLINE_SQUARE)
                applyOutline(cv, size, outlineStyle, p.bg, margin, unit);

            return out;
        } catch (Throwable t) {
            // Any error, including bitmap allocation failures, becomes a null result that callers
            // must check.
            return null;
        }
    }

    /** 用背景色在外侧绘制一个圆角外形（中间保留原图，四角抹成背景色） */
    private static void applyOutline(Canvas cv, int size, int outlineStyle, int bg, int margin, int unit) {
        float rx;
        switch (outlineStyle) {
            // The corner radius scales with the bitmap side: at 500 px it is 110 px for the big
            // style and 50 px for the normal one.
            case OUTLINE_ROUND_BIG: rx = size * 0.22f; break;
            case OUTLINE_ROUND:     rx = size * 0.10f; break;
            default:                return;
        }
        // 定位眼外缘以内的中央区域始终保留
        float inner = (margin + 7) * unit;  // 7 = 定位眼模块数
        Path path = new Path();
        // 圆角外形与中央矩形的并集：其外侧即需抹掉的四角
        path.addRoundRect(new RectF(0, 0, size, size), rx, rx, Path.Direction.CW);
        Path hole = new Path();
        hole.addRect(inner, inner, size - inner, size - inner, Path.Direction.CW);
        path.op(hole, Path.Op.UNION);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(bg);
        // save and restore confine the clip to this method, so any later drawing on the canvas is
        // not clipped.
        cv.save();
        // 把图只裁到外侧四角区域，最后直接抹背景色
        Path clip = new Path();
        clip.addRect(0, 0, size, size, Path.Direction.CW);
        // Subtracting the shape from the full square leaves only the corner pieces outside the
        // rounded curve, and only those pixels receive the background fill below.
        clip.op(path, Path.Op.DIFFERENCE);
        cv.clipPath(clip);
        cv.drawRect(0, 0, size, size, p);
        cv.restore();
    }

    /** 把整码外加一个外框样式（圆角/圆圈/爱心/星形...），居中放入新画布。 */
    public static Bitmap decorateWithFrame(Bitmap qr, int frameStyle, int frameFg) {
        // With no bitmap or no frame, the argument itself is returned, not a copy.
        if (qr == null || frameStyle == FRAME_NONE) return qr;
        try {
            int qrSide = qr.getWidth();
            float k = frameScale(frameStyle);
            // The plate is sized so the code fills 86% of it; a 500 px code gets a plate of about
            // 581.4 px, leaving 7% of the plate on each side.
            float side = qrSide / 0.86f;
            // frameScale scales the plate side up to the frame canvas, e.g. 573.3 × 2.6 ≈ 1490 px
            // for a heart. The result is never below 64 px.
            int size = Math.max(64, (int) (side * k));
            // An odd side is raised by one, e.g. 581.4 × 2.6 ≈ 1511 becomes 1512, which puts the
            // center on a whole pixel.
            if (size % 2 == 1) size += 1;
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            float cx = size / 2f, cy = size / 2f;

            // 画外框
            Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
            fp.setStyle(Paint.Style.FILL);
            fp.setColor(frameFg);
            // Order matters here: the frame fills first, then the plate and the code cover its
            // middle.
            c.drawPath(buildFramePath(frameStyle, size, cx, cy), fp);

            // 在二维码下方铺一块白色圆角底板，二维码更好辨认
            float inset = (side - qrSide) * 0.5f;       // 底板边缘到二维码边缘的距离
            Paint in = new Paint(Paint.ANTI_ALIAS_FLAG);
            in.setStyle(Paint.Style.FILL);
            in.setColor(0xFFFFFFFF);
            // The plate is always opaque white, whatever the palette, with corners at 10% of its
            // side.
            c.drawRoundRect(new RectF(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f),
                    side * 0.10f, side * 0.10f, in);

            // 把整码居中贴上
            c.drawBitmap(qr, cx - side / 2f + inset, cy - side / 2f + inset, new Paint(Paint.FILTER_BITMAP_FLAG));
            return out;
        } catch (Throwable t) {
            // On any failure the unframed code comes back, so the caller still gets a drawable
            // bitmap.
            return qr;
        }
    }

    // 返回轮廓路径（都在 [cx-n/2..cx+n/2] × [cy-n/2..cy+n/2] 内，半径 ≈ n/2）
    private static Path buildFramePath(int frameStyle, float n, float cx, float cy) {
        Path p = new Path();
        float hr = n / 2f;               // 轮廓半径
        switch (frameStyle) {
            case FRAME_CIRCLE:
                p.addCircle(cx, cy, hr, Path.Direction.CW);
                break;
            case FRAME_SQUIRCLE: {
                // Each quarter is one cubic curve from one axis tip to the next, with control
                // points 0.46·hr along the tangents. A smaller factor pulls the sides toward a
                // diamond, a larger one toward a square.
                float t = hr * 0.46f;
                p.moveTo(cx, cy - hr);
                p.cubicTo(cx + t, cy - hr, cx + hr, cy - t, cx + hr, cy);
                p.cubicTo(cx + hr, cy + t, cx + t, cy + hr, cx, cy + hr);
                p.cubicTo(cx - t, cy + hr, cx - hr, cy + t, cx - hr, cy);
                p.cubicTo(cx - hr, cy - t, cx - t, cy - hr, cx, cy - hr);
                p.close();
                break;
            }
            case FRAME_HEART: {
                // Takes 72 samples of the parametric heart curve, one every 5 degrees, and joins
                // them with straight lines.
                int samples = 72;
                float[] xs = new float[samples], ys = new float[samples];
                float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
                for (int i = 0; i < samples; i++) {
                    double t = 2 * Math.PI * i / samples;
                    float x = (float) (16 * Math.pow(Math.sin(t), 3));
                    float y = (float) (13 * Math.cos(t) - 5 * Math.cos(2 * t) - 2 * Math.cos(3 * t) - Math.cos(4 * t));
                    xs[i] = x; ys[i] = y;
                    if (x < minX) minX = x; if (x > maxX) maxX = x;
                    if (y < minY) minY = y; if (y > maxY) maxY = y;
                }
                // Scaling by the larger of the two spans fits the heart in the 2·hr box on both
                // axes, and ux, uy center its bounding box on (cx, cy).
                float sc = (2 * hr) / Math.max(maxX - minX, maxY - minY);
                float ux = (minX + maxX) / 2f, uy = (minY + maxY) / 2f;
                for (int i = 0; i < samples; i++) {
                    // y is negated because the curve's y points up while the canvas's points down;
                    // without it the heart would be upside down.
                    float px = cx + (xs[i] - ux) * sc, py = cy - (ys[i] - uy) * sc;
                    if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
                }
                p.close();
                break;
            }
            case FRAME_SHIELD: {
                // The shield is 0.92·hr wide on each side. Its straight flanks run from 0.30·hr
                // below the top to 0.28·hr below center, and the two lower curves meet in a point
                // at cy + hr.
                float ww = hr * 0.92f;
                float top = cy - hr;
                p.moveTo(cx, top);
                p.cubicTo(cx + ww * 0.62f, top, cx + ww, top + hr * 0.06f, cx + ww, top + hr * 0.30f);
                p.lineTo(cx + ww, cy + hr * 0.28f);
                p.cubicTo(cx + ww, cy + hr * 0.70f, cx + ww * 0.52f, cy + hr * 0.88f, cx, cy + hr);
                p.cubicTo(cx - ww * 0.52f, cy + hr * 0.88f, cx - ww, cy + hr * 0.70f, cx - ww, cy + hr * 0.28f);
                p.lineTo(cx - ww, top + hr * 0.30f);
                p.cubicTo(cx - ww, top + hr * 0.06f, cx - ww * 0.62f, top, cx, top);
                p.close();
                break;
            }
            case FRAME_STAR: {
                // Ten vertices alternate outer and inner radius at 36° steps, starting straight up
                // at -90°; the inner radius of 0.48·hr sets how deep the notches cut.
                int pts = 5; float outer = hr, inner = outer * 0.48f;
                for (int i = 0; i < pts * 2; i++) {
                    double ang = Math.toRadians(-90 + i * (180.0 / pts));
                    double rr = (i % 2 == 0) ? outer : inner;
                    float px = (float) (cx + Math.cos(ang) * rr), py = (float) (cy + Math.sin(ang) * rr);
                    if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
                }
                p.close();
                break;
            }
            case FRAME_FLOWER: {
                int petals = 12; float outer = hr, inner = outer * 0.72f;
                float lx = cx, ly = cy;
                // The loop runs petals + 1 times, so the last step returns to vertex 0. Each
                // quadTo uses the current vertex as its control point and ends at the midpoint
                // between the previous vertex and the current one.
                for (int i = 0; i <= petals; i++) {
                    int k = i % petals;  // 最后一点回到起点
                    double ang = Math.toRadians(-90 + k * (360.0 / petals));
                    double rr = (k % 2 == 0) ? outer : inner;
                    float px = (float) (cx + Math.cos(ang) * rr), py = (float) (cy + Math.sin(ang) * rr);
                    if (i == 0) p.moveTo(px, py); else p.quadTo(px, py, (lx + px) / 2f, (ly + py) / 2f);
                    lx = px; ly = py;
                }
                p.close();
                break;
            }
            case FRAME_ROUND_RECT: default: {
                // The round rectangle is also the fallback for any unrecognised style, with
                // corners at 30% of the half-side.
                float r = hr * 0.30f;
                p.addRoundRect(new RectF(cx - hr, cy - hr, cx + hr, cy + hr), r, r, Path.Direction.CW);
            }
        }
        return p;
    }

    /** 不同外框样式在 QR 基础上需要放大的倍率 */
    private static float frameScale(int frameStyle) {
        // The canvas side is the plate side times this factor. Star and heart get the largest
        // factors, and the default 1.06 covers the round rectangle and any unknown style.
        switch (frameStyle) {
            case FRAME_HEART:   return 2.6f;
            case FRAME_STAR:    return 2.75f;
            case FRAME_SHIELD:  return 1.52f;
            case FRAME_FLOWER:  return 1.8f;
            case FRAME_CIRCLE:  return 1.45f;
            case FRAME_SQUIRCLE:return 1.5f;
            default:            return 1.06f;
        }
    }

    /**
     * Tests the three 7×7 finder squares in module coordinates, offset by the quiet zone. With
     * count 25 and margin 2 the zones cover modules 2 to 8 and 16 to 22 on each axis. Module (20,
     * 20) falls outside all three because no finder sits at bottom-right.
     */
    private static boolean isInEyeZone(int x, int y, int count, int margin) {
        int eyeModules = 7;
        int rx = count - margin - eyeModules, by = count - margin - eyeModules;
        if (x >= margin && x < margin + eyeModules && y >= margin && y < margin + eyeModules) return true; // 左上
        if (x >= rx && x < rx + eyeModules && y >= margin && y < margin + eyeModules) return true;          // 右上
        if (x >= margin && x < margin + eyeModules && y >= by && y < by + eyeModules) return true;           // 左下
        return false;
    }

    private static void drawDot(Canvas c, Paint p, float x, float y, int u, int dotStyle) {
        float half = u / 2f;
        switch (dotStyle) {
            // The radius is 92% of the half-module, so neighbouring circles never touch.
            case DOT_ROUND:   c.drawCircle(x + half, y + half, half * 0.92f, p); break;
            // The corner radius is 30% of the module; adjacent modules still meet along the flat
            // middle of their edges.
            case DOT_SMOOTH:  float r = u * 0.30f; c.drawRoundRect(new RectF(x, y, x + u, y + u), r, r, p); break;
            case DOT_DIAMOND: {
                float cx = x + half, cy = y + half;
                Path pd = new Path();
                // The diamond's vertices are the midpoints of the module's four edges.
                pd.moveTo(cx, y); pd.lineTo(x + u, cy); pd.lineTo(cx, y + u); pd.lineTo(x, cy); pd.close();
                c.drawPath(pd, p);
                break;
            }
            case DOT_SQUARE:
            default:
                // 略微重叠以消除缝隙
                float ov = u * 0.04f;
                // At unit 20 each side grows by 0.8 px.
                c.drawRect(x - ov, y - ov, x + u + ov, y + u + ov, p);
        }
    }

    private static void drawEye(Canvas c, Paint fg, int bg, int col, int row, int eyeModules, int u, int eyeStyle) {
        float x = col * (float) u, y = row * (float) u, size = eyeModules * (float) u;
        float coreSize = 3f * u;  // 3x3 实心核
        // The core starts two modules in on each side, since (7u − 3u) / 2 = 2u.
        float coreX = x + (size - coreSize) / 2f;
        float coreY = y + (size - coreSize) / 2f;
        // 外框
        Paint bgp = new Paint(Paint.ANTI_ALIAS_FLAG); bgp.setStyle(Paint.Style.FILL); bgp.setColor(bg);
        if (eyeStyle == EYE_ROUND || eyeStyle == EYE_CIRCLE) {
            // EYE_CIRCLE uses half the side as radius, which turns the 7-module square into a
            // circle; EYE_ROUND uses 28%, e.g. 39.2 px at unit 20.
            float r = (eyeStyle == EYE_CIRCLE) ? size / 2f : size * 0.28f;
            c.drawRoundRect(new RectF(x, y, x + size, y + size), r, r, fg);            // 7x7 边框
            RectF inner = new RectF(x + u, y + u, x + size - u, y + size - u);
            // The inner radius is reduced by 0.6 of a module and clamped at zero; at unit 20 this
            // gives 27.2 px for EYE_ROUND and 58 px for EYE_CIRCLE.
            float ir = Math.max(0, r - u * 0.6f);
            c.drawRoundRect(inner, ir, ir, bgp);                                       // 5x5 背景圈
            float cr = (eyeStyle == EYE_CIRCLE) ? coreSize / 2f : coreSize * 0.28f;
            c.drawRoundRect(new RectF(coreX, coreY, coreX + coreSize, coreY + coreSize), cr, cr, fg); // 3x3 中心
        } else {
            c.drawRect(new RectF(x, y, x + size, y + size), fg);                       // 方外框
            c.drawRect(new RectF(x + u, y + u, x + size - u, y + size - u), bgp);
            c.drawRect(new RectF(coreX, coreY, coreX + coreSize, coreY + coreSize), fg);
        }
    }

    /**
     * Matching is exact and case-sensitive; null, lowercase or any other string falls back to
     * level M.
     */
    private static ErrorCorrectionLevel levelOf(String s) {
        if (s == null) return ErrorCorrectionLevel.M;
        switch (s) { case "L": return ErrorCorrectionLevel.L; case "M": return ErrorCorrectionLevel.M;
            case "Q": return ErrorCorrectionLevel.Q; case "H": return ErrorCorrectionLevel.H;
            default: return ErrorCorrectionLevel.M; }
    }

    /** 底色是否偏亮（按感知亮度判断） */
    public static boolean isLightBackground(Palette p) {
        // These are the Rec. 601 luma weights on a 0–255 scale. White gives 255 and counts as light;
        // the dark 0x1A2233 gives about 34 and does not.
        double lum = 0.299 * Color.red(p.bg) + 0.587 * Color.green(p.bg) + 0.114 * Color.blue(p.bg);
        // The threshold sits above mid-scale, so a mid gray such as 0x808080, with luma 128, does
        // not count as light.
        return lum > 140;
    }
}
