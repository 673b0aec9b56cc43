package com.dalvivex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 照片隐藏入口：把选好的照片交给编辑页。
 */
public final class SharePoster {

    private SharePoster() {}

    /**
     * 把照片存成缓存目录 images/ 下的 PNG，再在其上打开 PhotoEditActivity。
     * 调用方（DiyBridgeActivity）随后即 finish，所以用 FLAG_ACTIVITY_FORWARD_RESULT
     * 把编辑结果转交给启动调用方的页面（MainActivity）。
     */
    public static void openDiyEditor(Activity act, Bitmap bmp) throws IOException {
        File dir = new File(act.getCacheDir(), "images");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("mkdir failed");
        File f = new File(dir, "diy_" + System.currentTimeMillis() + ".png");
        FileOutputStream os = new FileOutputStream(f);
        try {
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, os)) throw new IOException("png failed");
            os.flush();
        } finally {
            try { os.close(); } catch (Throwable ignore) {}
        }
        Intent i = new Intent(act, PhotoEditActivity.class);
        i.putExtra(PhotoEditActivity.EXTRA_PATH, f.getAbsolutePath());
        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        act.startActivity(i);
    }
}
