/*
 * Hides a short sentence in a photo's pixels, then saves and shares the photo. openDiyEditor
 * writes the chosen bitmap to a cache PNG and opens the editor on it. askSentence runs after
 * editing: it checks the sentence, embeds it with hide, saves the result to the gallery album, and
 * overwrites the same cache file before passing it to share. hide stores a 4-byte length and the
 * wrapped text in the lowest bit of each red, green and blue value, row by row.
 */
package com.dalvivex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * 照片隐藏：把选好的照片交给编辑页；编辑完成后问一句话，藏进照片，存进相册「密盾备份」再分享。
 */
public final class SharePoster {

    /** 藏好的照片在相册里的子目录名 */
    private static final String ALBUM = "密盾备份";

    private SharePoster() {}

    /**
     * 把照片存成缓存目录 images/ 下的 PNG，再在其上打开 PhotoEditActivity。
     * 调用方（DiyBridgeActivity）随后即 finish，所以用 FLAG_ACTIVITY_FORWARD_RESULT
     * 把编辑结果转交给启动调用方的页面（MainActivity）。
     */
    public static void openDiyEditor(Activity act, Bitmap bmp) throws IOException {
        File dir = new File(act.getCacheDir(), "images");
        // If the folder cannot be created, the method throws IOException before any file is
        // written or the editor is started.
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("mkdir failed");
        File f = new File(dir, "diy_" + System.currentTimeMillis() + ".png");
        writePng(bmp, f);
        Intent i = new Intent(act, PhotoEditActivity.class);
        i.putExtra(PhotoEditActivity.EXTRA_PATH, f.getAbsolutePath());
        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        act.startActivity(i);
    }

    /**
     * 编辑页完成后：问一句要藏的话，藏进 photo，存进相册，再把藏好的 photo 交给 share。
     * 没写话、被判为助记词或照片藏不下时弹框留着可改；取消则什么都不存、不分享。
     */
    public static void askSentence(Activity act, File photo, Consumer<File> share) {
        final EditText input = new EditText(act);
        input.setHint(I18n.t("写一句想藏的话"));
        int pad = (int) (16 * act.getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad / 2, pad, pad / 2);
        AlertDialog dlg = I18n.showDlg(new AlertDialog.Builder(act)
            .setTitle(I18n.t("把一句话藏进照片"))
            .setMessage(I18n.t("发出去就是一张普通照片，肉眼看不见。别放助记词、私钥、密码。"))
            .setView(input)
            .setPositiveButton(I18n.t("藏进去"), null)   // 下面手动绑定，不合格时弹框不关
            .setNegativeButton(I18n.t("取消"), null));
        // Replacing the listener on the dialog's button is what keeps the dialog open after a
        // rejected sentence; every failing branch below simply returns.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // A null text counts as empty, and a sentence of only spaces is rejected just like an
            // empty one.
            String s = input.getText() == null ? "" : input.getText().toString();
            if (s.trim().isEmpty()) { toast(act, I18n.t("先写一句要藏的话")); return; }
            if (MnemonicGuard.blockForStego(s)) {
                I18n.showDlg(new AlertDialog.Builder(act)
                    .setTitle(I18n.t("已拦截：疑似助记词"))
                    .setMessage(MnemonicGuard.stegoBlockReason(s))
                    .setPositiveButton(I18n.t("知道了"), null));
                return;
            }
            Bitmap in = BitmapFactory.decodeFile(photo.getPath());
            if (in == null) { toast(act, I18n.t("这张图读不出来")); return; }
            // The sentence passes through PlayCode.wrap before UTF-8 encoding, so the hidden bytes
            // are the wrapped form, not the raw text.
            Bitmap out = hide(in, PlayCode.wrap(s, null).getBytes(StandardCharsets.UTF_8));
            if (out == null) { toast(act, I18n.t("这句话太长，这张照片藏不下")); return; }
            // The dialog closes only once hiding has succeeded; from here on, outcomes are
            // reported by toast.
            dlg.dismiss();
            // The result of the gallery save only chooses the toast; sharing goes ahead either
            // way.
            boolean saved = SafeCodeAdminActivity.writeBitmapToGallery(act, out, ALBUM,
                "hide_" + System.currentTimeMillis() + ".png");
            toast(act, saved ? I18n.t("藏好了，已存到相册（Pictures/") + I18n.dirLabel(ALBUM) + "）"
                : I18n.t("存相册失败"));
            try {
                // The cache file is overwritten with the hidden version, so share receives the
                // file that actually carries the sentence.
                writePng(out, photo);
                share.accept(photo);
            } catch (IOException e) {
                CrashGuard.note("SharePoster.hide", e);
                toast(act, I18n.t("照片已保存，但系统分享面板打不开"));
            }
        });
    }

    /*
     * 藏法：像素从左上起逐行排，每个像素依次用 R、G、B 三个通道的最低位（alpha 不动，每个通道最多差 1）；
     * 先放 32 位长度（正文字节数，高位在前），再放正文，即 PlayCode.wrap(句子, null) 的 UTF-8 字节，
     * 每字节高位在前。按同样次序读出、以 PLAY1: 开头即是藏了一句话，PlayCode.open 解出原文。
     * 照片藏不下时返回 null。
     */
    private static Bitmap hide(Bitmap src, byte[] text) {
        int w = src.getWidth(), h = src.getHeight();
        // ByteBuffer is big-endian by default, so the length's high byte comes first; a 5-byte
        // text gives 9 bytes in all.
        byte[] all = ByteBuffer.allocate(4 + text.length).putInt(text.length).put(text).array();
        // Each pixel holds three bits, so a 10 × 10 photo (300 bits) fits at most 37 bytes, which
        // is 33 bytes of text; long arithmetic keeps large images from overflowing int.
        if ((long) all.length * 8 > (long) w * h * 3) return null;
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < all.length * 8; i++) {
            // Within each byte, bits are taken from the high bit down.
            int bit = (all[i / 8] >> (7 - i % 8)) & 1;
            // Bit i lands in pixel i / 3, channel i % 3: 0 is red (shift 16), 1 is green (8), 2 is
            // blue (0); bit 4 therefore goes into the green of pixel 1.
            int shift = 16 - 8 * (i % 3);   // R、G、B
            px[i / 3] = (px[i / 3] & ~(1 << shift)) | (bit << shift);
        }
        // Pixels past the last used bit, and every alpha byte, keep their original values.
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    private static void writePng(Bitmap bmp, File f) throws IOException {
        try (FileOutputStream os = new FileOutputStream(f)) {
            // compress signals failure by returning false, which is turned into IOException here;
            // the stream is closed either way.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, os)) throw new IOException("png failed");
        }
    }

    private static void toast(Activity act, String s) {
        Toast.makeText(act, s, Toast.LENGTH_SHORT).show();
    }
}
