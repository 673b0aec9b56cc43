/*
 * Loads photos from a file path or content Uri, finds faces, renders edits and joins two pictures.
 * decode yields an upright bitmap with its longest side capped, and detectFaces reports faces in
 * that bitmap's coordinates. render then runs applyGeo, applySkin and applyColor in that order,
 * each taking a bitmap and returning either a new one or its input, all driven by one Tune.
 * applyGeo moves the face points through the same mirror and rotation it applies to the pixels, so
 * the faces must belong to the bitmap given to render. detectFaces, decode, render, joinTwo and
 * applyColor catch failures, pass them to CrashGuard.note and return an empty list, null or an
 * input bitmap.
 */
package com.dalvivex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 照片编辑工具：
 *   - 人脸检测：用系统自带的 {@link android.media.FaceDetector}；
 *   - 解码：EXIF 转正 + 按最长边抽样；
 *   - 渲染：形体（旋转/镜像/瘦脸/放大眼睛）、肤色（磨皮/美白）、全局颜色与滤镜；
 *   - 两图拼接。
 */
public final class PhotoLab {

    /** 人脸中心（基于解码后 bitmap 的坐标系）+ 双眼间距（瘦脸半径的量纲基准）。 */
    public static final class Face {
        /**
         * Coordinates are in pixels of whichever bitmap the list belongs to: detectFaces yields
         * them for its input, and mapFaces yields them for the rotated or mirrored copy. eyeDist
         * stays the same under both.
         */
        public final float cx, cy, eyeDist;
        Face(float cx, float cy, float eyeDist) { this.cx = cx; this.cy = cy; this.eyeDist = eyeDist; }
    }

    /**
     * Every member is static, so no instance is ever needed.
     */
    private PhotoLab() {}

    /** 检测人脸。入参是已解码（可能已抽样缩放）的 bitmap；返回坐标在该 bitmap 上。出错返回空表。 */
    public static List<Face> detectFaces(Bitmap bitmap) {
        // An empty list is returned, never null, both for a null bitmap and after any failure
        // below.
        List<Face> out = new ArrayList<>();
        if (bitmap == null) return out;
        try {
            // FaceDetector 需要 RGB_565；这里喂一张小分辨率副本提速
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            final int maxSide = 640;                       // 检测只需低分辨率
            // scale never exceeds 1, so small images are not enlarged; for example, 2000x1500
            // gives 0.32 and a 640x480 copy.
            float scale = Math.min(1f, maxSide / (float) Math.max(1, Math.max(w, h)));
            // FaceDetector 要求宽度为偶数：奇数宽少取一列（宽 1 的图取 2）
            Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(2, (int) (w * scale) & ~1),
                    Math.max(1, (int) (h * scale)), true);
            // The detector is fed RGB_565 pixels, and copy makes a new bitmap, so conv belongs to
            // this method and is recycled after detection.
            Bitmap conv = small.copy(Bitmap.Config.RGB_565, false);
            // small is the caller's own bitmap when no resizing happened, so it is recycled only
            // when it is a separate intermediate.
            if (small != conv && small != bitmap) small.recycle();

            final int max = 8;
            // At most 8 faces are reported, and the detector is sized to conv, not to the input
            // bitmap.
            FaceDetector fd = new FaceDetector(conv.getWidth(), conv.getHeight(), max);
            FaceDetector.Face[] faces = new FaceDetector.Face[max];
            // n counts the filled entries at the front of faces.
            int n = fd.findFaces(conv, faces);
            for (int i = 0; i < n; i++) {
                FaceDetector.Face f = faces[i];
                if (f == null) continue;
                // 过滤低置信度(<0.35)的检测结果
                if (f.confidence() < 0.35f) continue;
                // Faces below 0.35 confidence or with a non-positive eye distance are dropped. The
                // rest are divided by scale, so a midpoint at x 200 in a 0.32 copy maps to x 625
                // in the input.
                PointF mid = new PointF();
                f.getMidPoint(mid);
                float eyeDist = f.eyesDistance();
                if (eyeDist <= 0f) continue;
                // small 是入参 bitmap 的等比缩放，conv 只是换像素格式，不改坐标系；
                // 所以坐标除以 scale 即映射回入参 bitmap。
                out.add(new Face(mid.x / scale, mid.y / scale, eyeDist / scale));
            }
            // Only conv is recycled here; the input bitmap never is.
            conv.recycle();
        } catch (Throwable t) {
            // 检测失败只返回空表
            CrashGuard.note("PhotoLab.detectFaces", t);
        }
        return out;
    }

    // 拼图结果的最长边上限
    public static final int WORK_MAX_SIDE = 1024;

    // ===================== 瘦脸 / 修容 =====================

    /** 滤镜名，下标与 Tune.filter / filterMatrix 一致。 */
    public static final String[] FILTER_NAMES = { "原图", "清新", "暖阳", "冷白", "鲜艳", "复古", "黑白", "胶片" };

    /**
     * 实时编辑参数集合。默认值 0=中性/不变。
     *   - 肤色类(smooth/whiten)：只作用在按肤色权重判定为皮肤的像素上；
     *   - 形体类(thin/eye)：按检测到的人脸做局部 warp；
     *   - 其余(亮度/对比/饱和/色温/滤镜/旋转/镜像)：全局作用。
     */
    public static final class Tune {
        // —— 肤色类 ——
        public int smooth = 0;       // 磨皮
        /**
         * Skin values are divided by 100 in applySkin, so 100 is full strength, and values of 0 or
         * below switch that effect off.
         */
        public int whiten = 0;       // 美白
        // —— 形体类（局部 warp，per-face）——
        public int thin = 0;         // 瘦脸（脸型收窄）
        /**
         * thin and eye are divided by 100 in applyGeo. Warping runs only when one of them is
         * positive and faces were given.
         */
        public int eye = 0;          // 放大眼睛
        // —— 全局类 ——
        public int bright = 0;       // 亮度
        /**
         * Color values are divided by 100 in buildColorMatrix. When bright, contrast, saturate,
         * warmth and filter are all 0, applyColor returns its input unchanged.
         */
        public int contrast = 0;     // 对比
        public int saturate = 0;     // 饱和
        public int warmth = 0;       // 色温
        public int filter = 0;       // 滤镜预设索引，见 FILTER_NAMES
        /**
         * Any integer works, because mapFaces reduces it modulo 4; -1 and 3 both mean 270 degrees
         * clockwise.
         */
        public int quarterTurns = 0; // 手动旋转（×90°）
        /**
         * The mirror is a horizontal flip, applied before the rotation.
         */
        public boolean mirror = false;

        /** 形体类（旋转/镜像/瘦脸/放大眼睛）是否变化。 */
        boolean geoChanged(Tune o) {
            // The three change tests split the fields by the render stage that reads them:
            // applyGeo, applySkin and applyColor.
            return quarterTurns != o.quarterTurns || mirror != o.mirror
                    || thin != o.thin || eye != o.eye;
        }
        /** 肤色类是否变化。 */
        boolean skinChanged(Tune o) {
            return smooth != o.smooth || whiten != o.whiten;
        }
        /** 全局颜色类是否变化。 */
        boolean colorChanged(Tune o) {
            return bright != o.bright || contrast != o.contrast || saturate != o.saturate
                    || warmth != o.warmth || filter != o.filter;
        }
        /**
         * All eleven fields are primitives, so the copy shares no state with this Tune. A new
         * field must be added here as well as to the matching change test.
         */
        public Tune copy() {
            Tune t = new Tune();
            t.smooth = smooth; t.whiten = whiten; t.thin = thin; t.eye = eye;
            t.bright = bright; t.contrast = contrast; t.saturate = saturate;
            t.warmth = warmth; t.filter = filter; t.quarterTurns = quarterTurns; t.mirror = mirror;
            return t;
        }
    }

    /**
     * An all-zero Tune makes every stage return its input, so render hands back src itself.
     */
    public static Tune defaultTune() { return new Tune(); }

    /**
     * 解码：优先从 path 读，否则用 uri 的 ContentResolver。
     * inSampleSize 按 maxSide 抽样，读 EXIF 转正。失败返回 null。
     */
    public static Bitmap decode(Context ctx, Uri uri, String path, int maxSide) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This first pass reads only the size, so no pixel memory is allocated.
            bounds.inJustDecodeBounds = true;
            // The stream is opened a second time below because the bounds pass has already
            // consumed this one.
            InputStream in = open(ctx, uri, path);
            if (in == null) return null;
            try { BitmapFactory.decodeStream(in, null, bounds); } finally { close(in); }
            int w = bounds.outWidth, h = bounds.outHeight;
            // When the decoder cannot read the image, the bounds stay at zero or -1, and decode
            // ends here with null.
            if (w <= 0 || h <= 0) return null;
            // sample doubles until the long side fits. For 4000 px with maxSide 1024 it goes 1, 2,
            // 4 and stops at 1000 px, so about one sixteenth of the pixels are decoded.
            int longSide = Math.max(w, h), sample = 1;
            while (longSide / sample > maxSide) sample *= 2;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample; opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            in = open(ctx, uri, path);
            if (in == null) return null;
            Bitmap bmp;
            try { bmp = BitmapFactory.decodeStream(in, null, opts); } finally { close(in); }
            if (bmp == null) return null;

            // Only the three plain rotations are applied. Mirrored and transposed EXIF
            // orientations make exifDegrees return 0, so those images stay as decoded.
            int deg = exifDegrees(ctx, uri, path);
            if (deg != 0) {
                Matrix m = new Matrix(); m.postRotate(deg);
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                // createBitmap can return bmp itself, and that bitmap must not be recycled;
                // otherwise the unrotated bitmap is freed.
                if (rotated != bmp) { bmp.recycle(); bmp = rotated; }
            }
            // 抽样后仍可能大于 maxSide，再统一等比缩到上限内
            int w2 = bmp.getWidth(), h2 = bmp.getHeight();
            // The loop compares using integer division, so a 2049 px side stops at sample 2 even
            // though the decoded side can come out at 1025. This step scales such results down to
            // maxSide.
            if (Math.max(w2, h2) > maxSide) {
                float s2 = maxSide / (float) Math.max(1, Math.max(w2, h2));
                Bitmap sc = Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (w2 * s2)), Math.max(1, (int) (h2 * s2)), true);
                if (sc != bmp) { bmp.recycle(); bmp = sc; }
            }
            return bmp;
        } catch (Throwable t) {
            CrashGuard.note("PhotoLab.decode", t);
            return null;
        }
    }

    /**
     * A non-empty path takes precedence over uri. If opening fails, the error goes to
     * CrashGuard.note and null comes back, which decode turns into a null result.
     */
    private static InputStream open(Context ctx, Uri uri, String path) {
        try {
            if (path != null && path.length() > 0) return new FileInputStream(path);
            if (uri != null) return ctx.getContentResolver().openInputStream(uri);
        } catch (Throwable t) { CrashGuard.note("PhotoLab.open", t); }
        return null;
    }

    /**
     * Exceptions thrown while closing are ignored.
     */
    private static void close(Closeable c) { try { c.close(); } catch (Throwable ignored) {} }

    /**
     * The source is chosen in the same order as in open, so the orientation is read from the image
     * that was decoded. Any failure or missing source gives 0.
     */
    private static int exifDegrees(Context ctx, Uri uri, String path) {
        try {
            ExifInterface ex;
            if (path != null && path.length() > 0) {
                ex = new ExifInterface(path);
            } else if (uri != null) {
                InputStream in = ctx.getContentResolver().openInputStream(uri);
                if (in == null) return 0;
                try { ex = new ExifInterface(in); } finally { close(in); }
            } else return 0;
            switch (ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            }
        } catch (Throwable t) { CrashGuard.note("PhotoLab.exifDegrees", t); }
        return 0;
    }

    // ===================== 渲染（Bitmap → Bitmap）=====================

    /**
     * 渲染主入口：按 tune 依次做形体、肤色、全局颜色处理，返回结果 bitmap（不改 src）。
     * faces 是 src 坐标系的人脸。出错时返回 src。
     */
    public static Bitmap render(Bitmap src, PhotoLab.Tune t, List<Face> faces) {
        // A null src gives null.
        if (src == null) return null;
        try {
            Bitmap cur = src;
            // 1) 形体：旋转/镜像 + 瘦脸/放大眼睛
            Bitmap geo = applyGeo(cur, t, faces);
            // A stage with nothing to do returns its input, so cur can still be src at the end.
            if (geo != null) cur = geo;
            // 2) 肤色：磨皮/美白
            Bitmap skin = applySkin(cur, t);
            if (skin != null) cur = skin;
            // 3) 全局：亮/对比/饱和/色温/滤镜
            Bitmap col = applyColor(cur, t);
            if (col != null) cur = col;
            return cur;
        } catch (Throwable th) {
            CrashGuard.note("PhotoLab.render", th);
            // Any failure discards the partial results and returns the caller's bitmap.
            return src;
        }
    }

    // -------- 形体：瘦脸（内缩）+ 放大眼睛（放大）+ 旋转镜像 --------
    public static Bitmap applyGeo(Bitmap src, PhotoLab.Tune t, List<Face> faces) {
        // Warping needs a positive thin or eye and at least one face. Without faces, only rotation
        // and mirroring apply.
        boolean warp = (t.thin > 0 || t.eye > 0) && faces != null && !faces.isEmpty();
        if (t.quarterTurns == 0 && !t.mirror && !warp) return src;   // 无形体改动→原样返回(无副本)
        Bitmap base = src;
        if (t.quarterTurns != 0 || t.mirror) {
            Matrix m = new Matrix();
            // postScale followed by postRotate mirrors first and rotates second. mapFaces repeats
            // that order on the face points, so the two must change together.
            if (t.mirror) m.postScale(-1f, 1f);
            if (t.quarterTurns != 0) m.postRotate(t.quarterTurns * 90f);
            // createBitmap with this matrix gives a bitmap of the rotated size; for example,
            // 400x300 turned once becomes 300x400.
            base = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        }
        if (!warp) return base;
        // 把人脸坐标从 src 坐标系映射到 base（旋转/镜像后）坐标系
        int bw = base.getWidth(), bh = base.getHeight();
        List<PhotoLab.Face> mapped = mapFaces(faces, src.getWidth(), src.getHeight(), bw, bh, t);
        // Dividing by 100 turns a slider value of 100 into a factor of 1 for warp.
        return warp(base, mapped, t.thin / 100f, t.eye / 100f);
    }

    /** 把人脸（src 坐标系）经 mirror + quarterTurns(90° cw) 映射到旋转/镜像后的坐标系。 */
    private static List<PhotoLab.Face> mapFaces(List<PhotoLab.Face> faces, int srcW, int srcH,
                                                int outW, int outH, PhotoLab.Tune t) {
        List<PhotoLab.Face> out = new ArrayList<>();
        // 先镜像(水平) 再旋转 —— 顺序须与 applyGeo 中 Matrix 的 postScale→postRotate 一致
        int q = ((t.quarterTurns % 4) + 4) % 4;
        for (PhotoLab.Face f : faces) {
            float x = t.mirror ? (srcW - f.cx) : f.cx;   // 先镜像（水平）
            float y = f.cy;
            // 再旋转 q×90° cw（与 Matrix.postRotate 同向）
            switch (q) {
                // In a 400x300 src, a face at (100, 50) with one clockwise turn lands at (250,
                // 100) in the 300x400 result. The old left edge becomes the top, and the old
                // bottom becomes the left.
                case 1: { float nx = (srcH - y), ny = x; x = nx; y = ny; break; }     // 90°
                case 2: { x = srcW - x; y = srcH - y; break; }                        // 180°
                case 3: { float nx = y, ny = (srcW - x); x = nx; y = ny; break; }     // 270°
                default: break;
            }
            // eyeDist is kept as it is, because rotating and flipping preserve distances.
            out.add(new PhotoLab.Face(x, y, f.eyeDist));
        }
        return out;
    }

    /**
     * 局部几何 warp（逆向采样）：
     *   - 瘦脸：脸部区域横向向中轴收缩，横向按抛物线、纵向按正弦衰减。
     *   - 放大眼睛：每只眼睛以眼中心径向放大。
     * 全是在原图里逆向采样，不改拓扑、不留洞。
     */
    private static Bitmap warp(Bitmap src, List<PhotoLab.Face> faces, float thinK, float eyeK) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        // out starts as an exact copy, so pixels outside every region stay as they are. All
        // sampling reads px, the unwarped pixels, so effects never compound; where regions
        // overlap, the later write wins.
        System.arraycopy(px, 0, out, 0, out.length);

        float thinStrength = 0.34f * thinK;   // 瘦脸强度（越大收窄越多）
        float eyeStrength = 0.55f * eyeK;     // 眼睛局部放大半径内的放大强度
        for (PhotoLab.Face f : faces) {
            // eyeDist is held at 6 px or more so that tiny detections still get a usable region.
            // rx is the half width of the slimming band.
            float eyeDist = Math.max(6f, f.eyeDist);
            float rx = eyeDist * 1.15f;

            // 脸部纵向范围：眼线上方到下巴
            float topY = f.cy - eyeDist * 0.55f;
            float bottomY = f.cy + eyeDist * 1.75f;
            // The band runs from 0.55 eye distances above the face center to 1.75 below it,
            // clipped to the image.
            int y0 = clamp((int) topY, 0, h - 1), y1 = clamp((int) bottomY, 0, h - 1);
            int fx0 = clamp((int) (f.cx - rx), 0, w - 1), fx1 = clamp((int) (f.cx + rx), 0, w - 1);
            for (int y = y0; y <= y1; y++) {
                float yt = clamp01((y - topY) / Math.max(1f, bottomY - topY)); // 0顶部 1下巴
                float jaw = Math.max(0f, yt);
                // The vertical weight is sin(pi*yt). It is 0 at the top and bottom of the band and
                // 1 halfway down, which is 0.6 eye distances below the center.
                float yWeightRaw = (float) Math.sin(Math.min(1f, jaw) * Math.PI);
                for (int x = fx0; x <= fx1; x++) {
                    float nx = (x - f.cx) / rx;
                    // r falls from 1 on the face axis to 0 at distance rx, so the sides of the
                    // band blend into the untouched pixels.
                    float r = 1f - nx * nx;
                    if (r < 0f) r = 0f;
                    float strength = thinStrength * r * Math.max(0f, yWeightRaw);
                    // Near-zero strengths are skipped. With thin at 0 or below every strength is
                    // near zero or negative, so slimming writes nothing.
                    if (strength <= 0.0005f) continue;
                    float c = 1f - strength;
                    // Inverse mapping: dividing by a c below 1 samples farther from the axis,
                    // which pulls outer content inward. With thin 100 and eye distance 40 (rx 46),
                    // a pixel 23 px from the axis on the middle row has r 0.75, strength 0.255 and
                    // c 0.745, so it shows the pixel about 30.9 px out.
                    float u = f.cx + (x - f.cx) / c;
                    // Only the horizontal position moves; the row is sampled unchanged.
                    int rsc = sampleBilinear(px, w, h, u, y);
                    // A packed value of 0, which is also what an out-of-range sample returns,
                    // leaves the pixel as it is.
                    if (rsc != 0) out[y * w + x] = rsc;
                }
            }

            for (int side = -1; side <= 1; side += 2) {
                // The eyes are placed half an eye distance left and right of the face center, on
                // its row. Their circles of radius 0.55 eye distances overlap by 0.1 in the
                // middle, and the right eye, written second, wins there.
                float ex = f.cx + side * eyeDist * 0.5f, ey = f.cy;
                float r = eyeDist * 0.55f;
                int ex0 = clamp((int) (ex - r), 0, w - 1), ex1 = clamp((int) (ex + r), 0, w - 1);
                int ey0 = clamp((int) (ey - r), 0, h - 1), ey1 = clamp((int) (ey + r), 0, h - 1);
                for (int y = ey0; y <= ey1; y++) {
                    for (int x = ex0; x <= ex1; x++) {
                        float dx = x - ex, dy = y - ey;
                        float d = (float) Math.sqrt(dx * dx + dy * dy);
                        if (d >= r) continue;
                        float t = 1f - (d / r);
                        // s is below 1 inside the circle and reaches 1 at its edge, so sampling
                        // nearer the center magnifies without a seam. With eye 100 and r 22, a
                        // pixel 11 px out has t 0.5 and s 0.8625, so it shows the pixel about 9.5
                        // px out.
                        float s = 1f - eyeStrength * t * t;   // 逆向采样：缩放<1 → 目标变大
                        float u = ex + dx * s, v = ey + dy * s;
                        int rsc = sampleBilinear(px, w, h, u, v);
                        if (rsc != 0) out[y * w + x] = rsc;
                    }
                }
            }
        }
        // The result is a new ARGB_8888 bitmap, and src is left as it is.
        Bitmap r = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        r.setPixels(out, 0, w, 0, 0, w, h);
        return r;
    }

    /** 双线性采样 RGB，alpha 取左上像素（越界返回 0=不写）。 */
    private static int sampleBilinear(int[] px, int w, int h, float u, float v) {
        // u must lie in 0..w-1 and v in 0..h-1. Outside that range the method returns 0, which
        // both loops in warp treat as no write.
        if (u < 0 || v < 0 || u > w - 1 || v > h - 1) return 0;
        // x1 and y1 are clamped at the last column and row, where fx or fy is 0 anyway.
        int x0 = (int) u, y0 = (int) v, x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        float fx = u - x0, fy = v - y0;
        int p00 = px[y0 * w + x0], p10 = px[y0 * w + x1], p01 = px[y1 * w + x0], p11 = px[y1 * w + x1];
        // Alpha is not interpolated; it is taken from the top-left neighbor.
        int a = (p00 >> 24) & 0xff;
        int r = bilin((p00 >> 16) & 0xff, (p10 >> 16) & 0xff, (p01 >> 16) & 0xff, (p11 >> 16) & 0xff, fx, fy);
        int g = bilin((p00 >> 8) & 0xff, (p10 >> 8) & 0xff, (p01 >> 8) & 0xff, (p11 >> 8) & 0xff, fx, fy);
        int b = bilin(p00 & 0xff, p10 & 0xff, p01 & 0xff, p11 & 0xff, fx, fy);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    private static int bilin(int c00, int c10, int c01, int c11, float fx, float fy) {
        // This interpolates along x, then between the two rows, then rounds. For 100 and 200 with
        // fx 0.25 the top is 125; with a bottom of 100 and fy 0.5 the result is 112.5, which
        // rounds to 113.
        float top = c00 + (c10 - c00) * fx, bot = c01 + (c11 - c01) * fx;
        int v = (int) (top + (bot - top) * fy + 0.5f);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    // -------- 肤色：磨皮 + 美白，只作用在肤色像素上 --------
    public static Bitmap applySkin(Bitmap src, PhotoLab.Tune t) {
        // When both values are 0 or below, src itself is returned with no allocation.
        if (t.smooth <= 0 && t.whiten <= 0) return src;
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);

        // 肤色权重图 skinW：基于 YCbCr 范围，0~1，越大越像皮肤。
        float[] skinW = new float[w * h];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            // Each pixel's weight is computed once, before any blending.
            skinW[i] = skinWeight(r, g, b);
        }

        // 磨皮：肤色区按权重与模糊图混合。
        int[] blurPx = null;
        Bitmap blur = null;
        if (t.smooth > 0) {
            // The blur radius grows with smooth: 100 gives 4, 50 gives 2, and 1 to 33 give 1.
            blur = boxBlur(src, (int) (3 * (t.smooth / 100f)) + 1);
            // If the blur fails, smoothing is skipped while whitening still runs.
            if (blur != null) { blurPx = new int[w * h]; blur.getPixels(blurPx, 0, w, 0, 0, w, h); }
        }
        // At smooth 100, a full-weight skin pixel moves 92% of the way toward the blur. At whiten
        // 100, it moves at most 55% of the way toward white.
        float smoothK = (t.smooth / 100f) * 0.92f;
        float whitenK = (t.whiten / 100f) * 0.55f;

        int[] out = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            float wSkin = skinW[i];
            // Pixels with weight 0.02 or less keep their original value, alpha included.
            if (wSkin <= 0.02f) { out[i] = c; continue; }   // 不像肤色→原样
            if (blurPx != null) {
                int br = (blurPx[i] >> 16) & 0xff, bg = (blurPx[i] >> 8) & 0xff, bb = blurPx[i] & 0xff;
                float a = smoothK * wSkin;
                r = (int) (r + (br - r) * a);
                g = (int) (g + (bg - g) * a);
                b = (int) (b + (bb - b) * a);
            }
            if (whitenK > 0) {
                // 美白：按肤色权重朝白抬升，绿/蓝通道抬得稍少
                float k = wSkin * whitenK;
                // With whiten 100 and weight 0.9, k is 0.495, which lifts red 200 to 227. Green
                // and blue aim at 252 and 250 with smaller factors.
                r = (int) (r + (255 - r) * k);
                g = (int) (g + (252 - g) * k * 0.94f);
                b = (int) (b + (250 - b) * k * 0.90f);
            }
            // Every adjusted pixel gets alpha 255, and each channel is clamped to 0..255.
            out[i] = (0xff << 24) | (clamp(r, 0, 255) << 16) | (clamp(g, 0, 255) << 8) | clamp(b, 0, 255);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        // The blurred copy was only needed to fill blurPx, so it is recycled; src is not.
        if (blur != null) blur.recycle();
        return result;
    }

    private static float skinWeight(int r, int g, int b) {
        // Y, Cb and Cr use the BT.601 full-range conversion, whose luma weights are the same as
        // those of the black-and-white filter.
        float y = 0.299f * r + 0.587f * g + 0.114f * b;
        if (y < 40f) return 0f;                              // 暗区直接拒绝
        float cb = 128f - 0.168736f * r - 0.331264f * g + 0.5f * b;
        float cr = 128f + 0.5f * r - 0.418688f * g - 0.081312f * b;
        if (cb < 77f || cb > 133f || cr < 128f || cr > 178f) return 0f;  // 粗范围：不是肤色区
        // The weight is 1 at Cb 105 and Cr 153 and drops linearly to 0 at 28 Cb or 25 Cr away,
        // with the larger distance ruling. For r 200, g 150 and b 120, Y is about 161.5, Cb about
        // 104.6, Cr about 155.4 and the weight about 0.90.
        float weight = 1f - Math.max(Math.abs(cb - 105f) / 28f, Math.abs(cr - 153f) / 25f);
        return clamp01(weight);  // 越接近肤色中心权重越大
    }

    /**
     * 盒式模糊：三遍（每遍水平 + 垂直）近似高斯。
     */
    private static Bitmap boxBlur(Bitmap src, int radius) {
        try {
            int w = src.getWidth(), h = src.getHeight();
            int[] px = new int[w * h];
            src.getPixels(px, 0, w, 0, 0, w, h);
            int[] tmp = new int[w * h];
            // px and tmp alternate: each pass blurs rows from px into tmp, then columns from tmp
            // back into px, so px holds the result after the loop.
            for (int pass = 0; pass < 3; pass++) {       // iterate: hblur → vblur ≈ gaussian
                boxH(px, tmp, w, h, radius);
                boxV(tmp, px, w, h, radius);
            }
            Bitmap r = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            r.setPixels(px, 0, w, 0, 0, w, h);
            return r;
        } catch (Throwable t) { CrashGuard.note("PhotoLab.boxBlur", t); return null; }
    }
    private static void boxH(int[] src, int[] dst, int w, int h, int r) {
        for (int y = 0; y < h; y++) {
            int ia = y * w;
            int ta = 0, tr = 0, tg = 0, tb = 0, cnt = 0;
            // The running sums start with pixels 0..r, which is the window for x 0. Alpha is read
            // with an unsigned shift so that its top bit is summed as part of the value.
            for (int x = 0; x <= r && x < w; x++) { int c = src[ia + x]; ta += c >>> 24; tr += (c >> 16) & 0xff; tg += (c >> 8) & 0xff; tb += c & 0xff; cnt++; }
            for (int x = 0; x < w; x++) {
                // Each output averages the pixels x-r..x+r, clipped to the row, using integer
                // division. Near the edges cnt is smaller; with r 1, pixel 0 averages two values
                // and pixel 1 three.
                dst[ia + x] = ((ta/cnt) << 24) | ((tr/cnt) << 16) | ((tg/cnt) << 8) | (tb/cnt);
                // After x is written, the sums slide one step by adding x+r+1 and dropping x-r.
                // That gives the window for x+1 in constant time per pixel.
                int xi = x + r + 1; if (xi < w) { int c = src[ia+xi]; ta += c >>> 24; tr += (c >> 16) & 0xff; tg += (c >> 8) & 0xff; tb += c & 0xff; cnt++; }
                int xo = x - r; if (xo >= 0) { int c = src[ia+xo]; ta -= c >>> 24; tr -= (c >> 16) & 0xff; tg -= (c >> 8) & 0xff; tb -= c & 0xff; cnt--; }
                if (cnt <= 0) cnt = 1;
            }
        }
    }
    private static void boxV(int[] src, int[] dst, int w, int h, int r) {
        for (int x = 0; x < w; x++) {
            int ta = 0, tr = 0, tg = 0, tb = 0, cnt = 0;
            for (int y = 0; y <= r && y < h; y++) { int c = src[y*w+x]; ta += c >>> 24; tr += (c >> 16) & 0xff; tg += (c >> 8) & 0xff; tb += c & 0xff; cnt++; }
            for (int y = 0; y < h; y++) {
                // This is the same sliding window as boxH, run down each column.
                dst[y*w+x] = ((ta/cnt) << 24) | ((tr/cnt) << 16) | ((tg/cnt) << 8) | (tb/cnt);
                int yi = y + r + 1; if (yi < h) { int c = src[yi*w+x]; ta += c >>> 24; tr += (c >> 16) & 0xff; tg += (c >> 8) & 0xff; tb += c & 0xff; cnt++; }
                int yo = y - r; if (yo >= 0) { int c = src[yo*w+x]; ta -= c >>> 24; tr -= (c >> 16) & 0xff; tg -= (c >> 8) & 0xff; tb -= c & 0xff; cnt--; }
                if (cnt <= 0) cnt = 1;
            }
        }
    }

    // ===================== 拼图 =====================

    /**
     * 两张图拼为一张：vertical=false 时左右排列、统一到较矮的高度；
     * vertical=true 时上下排列、统一到较窄的宽度。等比缩放，不拉伸也不裁切，背景白色。
     * 结果最长边超过 WORK_MAX_SIDE 时再整体等比缩小。任一张为 null 时返回另一张。
     */
    public static Bitmap joinTwo(Bitmap a, Bitmap b, boolean vertical) {
        // When both are null, the result is null.
        if (a == null || b == null) return a != null ? a : b;
        try {
            int aw = a.getWidth(), ah = a.getHeight();
            int bw = b.getWidth(), bh = b.getHeight();
            int W, H;
            Rect destA, destB;
            if (!vertical) {
                // Side by side, both are scaled to the smaller height. An 800x600 a and a 400x400
                // b give targetH 400, wA 533 and wB 400, so the result is 933x400 and is not
                // scaled again.
                int targetH = Math.min(ah, bh);
                int wA = Math.max(1, Math.round(aw * targetH * 1f / ah));
                int wB = Math.max(1, Math.round(bw * targetH * 1f / bh));
                W = wA + wB; H = targetH;
                destA = new Rect(0, 0, wA, targetH);   destB = new Rect(wA, 0, W, targetH);
            } else {
                // When stacked, both take the smaller width, and each height scales to match, to
                // at least 1 px.
                int targetW = Math.min(aw, bw);
                int hA = Math.max(1, Math.round(ah * targetW * 1f / aw));
                int hB = Math.max(1, Math.round(bh * targetW * 1f / bw));
                W = targetW; H = hA + hB;
                destA = new Rect(0, 0, targetW, hA);    destB = new Rect(0, hA, targetW, H);
            }
            Bitmap r = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(r);
            // The white background shows through wherever a source has transparent pixels.
            c.drawColor(0xffffffff);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            c.drawBitmap(a, new Rect(0, 0, aw, ah), destA, p);
            c.drawBitmap(b, new Rect(0, 0, bw, bh), destB, p);
            // 防巨图：结果过大时整体缩小
            int bigSide = Math.max(W, H);
            // Above WORK_MAX_SIDE, the whole result is scaled so its longer side becomes 1024,
            // keeping the aspect ratio.
            if (bigSide > WORK_MAX_SIDE) {
                float dsc = WORK_MAX_SIDE / (float) Math.max(1, bigSide);
                Bitmap sc = Bitmap.createScaledBitmap(r, Math.max(1, (int)(W*dsc)), Math.max(1, (int)(H*dsc)), true);
                if (sc != r) { r.recycle(); r = sc; }
            }
            // Neither a nor b is recycled here.
            return r;
        } catch (Throwable t) { CrashGuard.note("PhotoLab.joinTwo", t); return a != null ? a : b; }
    }

    // ===================== 全局颜色增强 =====================

    /** 按 tune 全局改色：基本调整(亮/对比/饱和/色温) + 滤镜预设，叠加一次 ColorMatrix 渲染。 */
    public static Bitmap applyColor(Bitmap src, PhotoLab.Tune t) {
        android.graphics.ColorMatrix m = buildColorMatrix(t);
        // buildColorMatrix returns null only when all five color fields are 0.
        if (m == null) return src;   // tune 全默认：直接返回原引用，零分配
        try {
            // Drawing src through the filter onto a new bitmap of the same size applies the matrix
            // to every pixel; src is not changed.
            Bitmap r = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(r);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColorFilter(new android.graphics.ColorMatrixColorFilter(m));
            c.drawBitmap(src, 0, 0, p);
            return r;
        } catch (Throwable th) { CrashGuard.note("PhotoLab.applyColor", th); return src; }
    }

    /** 由 tune 组装颜色 ColorMatrix。tune 全默认返回 null。 */
    private static android.graphics.ColorMatrix buildColorMatrix(PhotoLab.Tune t) {
        if (t.bright == 0 && t.contrast == 0 && t.saturate == 0 && t.warmth == 0 && t.filter == 0) return null;
        // postConcat applies each added matrix after the ones already in cm, so the order is
        // contrast, saturation, warmth, brightness, then the filter preset. Offsets are in 0..255
        // channel units.
        android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
        // 亮度：平移 bright/100×60 灰阶
        float bright = (t.bright / 100f) * 60f;
        // 对比：增益 1 + contrast/100×0.5
        float contrast = 1f + (t.contrast / 100f) * 0.5f;
        // This offset keeps 128 fixed, since 128 × (1 + 0.5c) − 64c = 128 for c = contrast/100. At
        // contrast 100, 0 maps to −64 (clamped to 0), 128 stays 128, and 255 maps to 318.5
        // (clamped to 255).
        float cval = (-128f * 0.5f) * (t.contrast / 100f);   // 对比的配套偏移
        android.graphics.ColorMatrix ctr = new android.graphics.ColorMatrix(new float[]{
            contrast,0,0,0,cval, 0,contrast,0,0,cval, 0,0,contrast,0,cval, 0,0,0,1,0 });
        // The contrast matrix is added even when contrast is 0; it is then the identity.
        cm.postConcat(ctr);
        // 饱和度：1 + saturate/100×0.8
        if (t.saturate != 0) {
            android.graphics.ColorMatrix sat = new android.graphics.ColorMatrix();
            // saturate 100 gives 1.8 and −100 gives 0.2; at 0 this step is skipped.
            sat.setSaturation(1f + (t.saturate / 100f) * 0.8f);
            cm.postConcat(sat);
        }
        // 色温：正向偏暖（红增蓝减），负向偏冷
        if (t.warmth != 0) {
            // At warmth 100, red becomes 1.1r+12, green 1.03g+6 and blue 0.88b−12. Negative values
            // reverse each change.
            float w = t.warmth / 100f;
            android.graphics.ColorMatrix wm = new android.graphics.ColorMatrix(new float[]{
                1f+0.10f*w,0,0,0,12f*w, 0,1f+0.03f*w,0,0,6f*w, 0,0,1f-0.12f*w,0,-12f*w, 0,0,0,1,0 });
            cm.postConcat(wm);
        }
        // 亮度平移（在上面的缩放之后加偏移）
        if (bright != 0) {
            // bright 100 adds 60 to each channel after the other adjustments, and −100 subtracts
            // 60.
            android.graphics.ColorMatrix br = new android.graphics.ColorMatrix(new float[]{
                1,0,0,0,bright, 0,1,0,0,bright, 0,0,1,0,bright, 0,0,0,1,0 });
            cm.postConcat(br);
        }
        // 滤镜预设（在基本调整之后叠加）
        android.graphics.ColorMatrix f = filterMatrix(t.filter);
        // Index 0 or an unknown index adds nothing.
        if (f != null) cm.postConcat(f);
        return cm;
    }

    /** 滤镜预设 → ColorMatrix。index 同 FILTER_NAMES。 */
    private static android.graphics.ColorMatrix filterMatrix(int idx) {
        // Cases 1 to 7 match FILTER_NAMES. Each row lists the gains for R, G, B and A, then an
        // offset in 0..255 units.
        switch (idx) {
            case 1: return new android.graphics.ColorMatrix(new float[]{   // 清新
                1.04f,0,0,0,4, 0,1.05f,0,0,6, 0,0,1.06f,0,8, 0,0,0,1,0 });
            case 2: return new android.graphics.ColorMatrix(new float[]{   // 暖阳：红增蓝减
                1.14f,0,0,0,10, 0,1.05f,0,0,4, 0,0,0.90f,0,-6, 0,0,0,1,0 });
            case 3: return new android.graphics.ColorMatrix(new float[]{   // 冷白：偏蓝
                0.96f,0,0,0,-4, 0,1.00f,0,0,2, 0,0,1.12f,0,12, 0,0,0,1,0 });
            // A saturation of 1.45 is stronger than saturate 50, which gives 1.4.
            case 4: { android.graphics.ColorMatrix cv = new android.graphics.ColorMatrix(); cv.setSaturation(1.45f); return cv; } // 鲜艳：高饱和
            case 5: return new android.graphics.ColorMatrix(new float[]{   // 复古：通道混合
                0.95f,0.06f,0.03f,0,8, 0.03f,0.92f,0.05f,0,4, 0.02f,0.06f,0.82f,0,-8, 0,0,0,1,0 });
            // All three output channels take the same luma, so the result is grey.
            case 6: return new android.graphics.ColorMatrix(new float[]{   // 黑白：按亮度取灰
                0.299f,0.587f,0.114f,0,0, 0.299f,0.587f,0.114f,0,0, 0.299f,0.587f,0.114f,0,0, 0,0,0,1,0 });
            case 7: return new android.graphics.ColorMatrix(new float[]{   // 胶片
                1.02f,0,0,0,6, 0,1.03f,0,0,10, 0,0,1.00f,0,14, 0,0,0,1,0 });
            case 0:
            default: return null;   // 原图：无额外矩阵
        }
    }
}
