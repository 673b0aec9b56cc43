/*
 * Lets the user pick an image with the system content picker, decodes it on a background thread
 * with EXIF rotation and power-of-two downsampling, then passes the bitmap to
 * SharePoster.openDiyEditor on the UI thread. onCreate starts the picker, onActivityResult takes
 * the returned Uri and starts the worker thread, and decode opens that Uri three times: once for
 * bounds, once for EXIF, once for pixels. Every path after a result reaches finish().
 */
package com.dalvivex.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

/**
 * 选一张图，后台解码后交给 DIY 编辑器打开；本 Activity 自身无界面，结束即 finish。
 */
public class DiyBridgeActivity extends Activity {

    /**
     * Request code that onActivityResult checks; a result with any other code just finishes the
     * activity.
     */
    private static final int REQ_PICK = 100;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved != null) return;   // 重建时选图页已开着，结果会交回这里
        try {
            Intent p = new Intent(Intent.ACTION_GET_CONTENT);
            p.setType("image/*");
            p.addCategory(Intent.CATEGORY_OPENABLE);
            p.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(p, REQ_PICK);
        } catch (Throwable t) {
            // If no picker can be started, the failure is logged and shown, and the activity
            // finishes so nothing is left open.
            CrashGuard.note("DiyBridge.start", t);
            try { Toast.makeText(this, I18n.t("相册打不开：") + t, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
            finish();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_PICK) { finish(); return; }
        // A cancelled pick or a result without a Uri finishes quietly, with no toast.
        if (res != RESULT_OK || data == null || data.getData() == null) { finish(); return; }
        final Uri uri = data.getData();
        Toast.makeText(this, I18n.t("正在打开编辑器…"), Toast.LENGTH_SHORT).show();
        // Decoding runs off the main thread because it reads the stream three times and may
        // allocate a large bitmap; the effectively final copies on the next lines let the UI
        // lambda capture the results.
        new Thread(() -> {
            Bitmap decoded = null; Throwable failure = null;
            try { decoded = decode(uri); } catch (Throwable t) { failure = t; }
            final Bitmap bmp = decoded; final Throwable error = failure;
            runOnUiThread(() -> {
                if (bmp == null) {
                    // When decode returned null without throwing, error is null, so the exception
                    // class name is left out of the message.
                    Toast.makeText(this, I18n.t("这张图读不出来") + (error != null ? ("：" + error.getClass().getSimpleName()) : "") + I18n.t("，换一张试试"), Toast.LENGTH_LONG).show();
                } else {
                    // Editor failures are logged and shown; finish() below runs in both branches
                    // and after a failed decode.
                    try { SharePoster.openDiyEditor(this, bmp); }
                    catch (Throwable t) { CrashGuard.note("DiyBridge.openEditor", t); Toast.makeText(this, I18n.t("编辑器没打开：") + t, Toast.LENGTH_LONG).show(); }
                }
                finish();
            });
        }, "diy-bridge-decode").start();
    }

    // 解码：EXIF 纠向 + 采样缩放防 OOM
    private Bitmap decode(Uri u) throws Exception {
        ContentResolver cr = getContentResolver();
        // The first pass decodes bounds only, so outWidth and outHeight are known without
        // allocating pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        try (InputStream is = cr.openInputStream(u)) {
            if (is == null) return null;
            BitmapFactory.decodeStream(is, null, bounds);
        }
        // If the bounds decode fails, the sizes stay zero or negative, so the Uri is treated as
        // unreadable.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int rot = 0;
        // EXIF needs a fresh stream because the first one is used up; any failure leaves rot at 0
        // and the image unrotated.
        try (InputStream is = cr.openInputStream(u)) { rot = readExifRotation(is); } catch (Throwable ignored) {}
        // s doubles until the longer side divided by s is at most 2400; for 6000x4000, 6000 and
        // 3000 are too large, so s ends at 4 and decoding gives about 1500x1000.
        int max = 2400; int s = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / s > max) s *= 2;
        BitmapFactory.Options opt = new BitmapFactory.Options(); opt.inSampleSize = s; opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp;
        try (InputStream is = cr.openInputStream(u)) {
            if (is == null) return null;
            bmp = BitmapFactory.decodeStream(is, null, opt);
        }
        if (bmp == null) return null;
        // Rotation runs after downsampling, so the matrix works on the smaller bitmap; the true
        // argument filters while rotating.
        if (rot != 0) {
            Matrix m = new Matrix(); m.postRotate(rot);
            Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            if (r != bmp) bmp = r;
        }
        return bmp;
    }

    /**
     * Only the three plain rotation orientations map to degrees; a missing tag, any other
     * orientation value or a parse error gives 0.
     */
    private int readExifRotation(InputStream is) {
        try {
            ExifInterface ex = new ExifInterface(is);
            int o = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (o == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (o == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (Throwable ignored) {}
        return 0;
    }
}
