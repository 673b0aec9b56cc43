/*
 * Runs end-to-end flows from the lock screen into MainActivity under Robolectric with native
 * graphics, so bitmaps, PNG encoding and QR rendering produce real pixels. unlockVia is the shared
 * entry: it opens the cover dialog, checks the share-link button, picks an entry and reports a
 * biometric success, returning the intent that starts MainActivity. One test then checks QR
 * generation and its refusals. The other follows the photo-hiding path from the bridge activity
 * through the picker and PhotoEditActivity back to MainActivity, hides a sentence in the pixels,
 * saves it to the gallery and shares it.
 */
package com.dalvivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** 封面 → 解锁 → 主页制码；封面「进入照片隐藏」→ 选图 → 编辑 → 藏一句话 → 存相册 → 分享；封面分享下载链接。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFlowTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void firstRunDone() {
        // With the first run marked done, the cover dialog is the latest dialog after launch, as
        // unlockVia expects.
        TestHost.pastFirstRun();
        TestHost.freshFileProvider();
    }

    @Test public void unlockLandsOnMainWhichMakesQrAndRefusesEmptyAndMnemonic() throws Exception {
        Intent in = unlockVia("进入应用");
        // The plain entry opens Main without EXTRA_OPEN_PLAY, and Main then starts no other
        // activity on create.
        assertFalse(in.hasExtra(LockActivity.EXTRA_OPEN_PLAY));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        EditText et = main.findViewById(R.id.etMakeText);
        ImageView iv = main.findViewById(R.id.ivQR);

        // Whitespace-only input counts as empty: it shows a toast and no image.
        et.setText("  ");
        main.findViewById(R.id.btnMake).performClick();
        assertEquals("请先输入要生成二维码的文字", ShadowToast.getTextOfLatestToast());
        assertNull(iv.getDrawable());

        // Each text, including CJK and URL characters, must decode back unchanged from the
        // rendered QR bitmap.
        for (String s : new String[] {"藏一句话：明天 8 点见", "https://dalvivex.example/a?b=1&c=二"}) {
            et.setText(s);
            main.findViewById(R.id.btnMake).performClick();
            assertEquals(s, decode(((BitmapDrawable) iv.getDrawable()).getBitmap()));
        }

        // A twelve-word mnemonic-shaped phrase: no image is made, and the alert shows
        // MnemonicGuard.describe. The non-empty check keeps the equality from passing on two empty
        // strings.
        String words = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
        et.setText(words);
        main.findViewById(R.id.btnMake).performClick();
        assertNull(iv.getDrawable());
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        assertEquals(MnemonicGuard.describe(words), shadowOf(dlg).getMessage().toString());
        assertFalse(MnemonicGuard.describe(words).isEmpty());
    }

    @Test public void coverHidePicksEditsAndSharesPhoto() throws Exception {
        Intent in = unlockVia("进入照片隐藏");
        // The photo-hiding entry sets EXTRA_OPEN_PLAY, and Main responds on create by starting
        // DiyBridgeActivity for a result.
        assertTrue(in.getBooleanExtra(LockActivity.EXTRA_OPEN_PLAY, false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        ShadowActivity.IntentForResult toBridge = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DiyBridgeActivity.class.getName(), toBridge.intent.getComponent().getClassName());

        // 相册里的一张图（系统选图器的替身）
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        // One solid color lets the later pixel check bound the change made by hiding text.
        photo.eraseColor(Color.rgb(200, 120, 60));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://gallery.test/photo/1");
        // A new stream is made over the same bytes on each open, so the URI can be read more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(png.toByteArray()));

        Activity bridge = Robolectric.buildActivity(DiyBridgeActivity.class, toBridge.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(bridge).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The bridge handles the picked image and finishes afterwards, so the test polls until it
        // is finishing.
        shadowOf(bridge).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntilFinishing(bridge);

        // 桥接页已结束，编辑页接力把结果转回主页
        Intent toEdit = shadowOf(bridge).getNextStartedActivity();
        assertEquals(PhotoEditActivity.class.getName(), toEdit.getComponent().getClassName());
        // FORWARD_RESULT passes the editor's result to Main, which started the bridge for a
        // result.
        assertTrue((toEdit.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // The editor's input file holds the picked photo at its full 120-pixel width.
        try (InputStream is = new FileInputStream(toEdit.getStringExtra(PhotoEditActivity.EXTRA_PATH))) {
            assertEquals(120, BitmapFactory.decodeStream(is).getWidth());
        }

        PhotoEditActivity edit = Robolectric.buildActivity(PhotoEditActivity.class, toEdit).setup().get();
        edit.findViewById(R.id.peBtnDone).performClick();
        waitUntilFinishing(edit);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();

        // Main receives the forwarded result under the bridge's request intent.
        shadowOf(main).receiveResult(toBridge.intent, Activity.RESULT_OK, result);
        // 问要藏的话：没写、助记词都不藏，弹框留着可改
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The sentence dialog's custom view is the EditText itself, so the text can be changed and
        // the same button pressed again.
        EditText sentence = (EditText) shadowOf(ask).getView();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("先写一句要藏的话", ShadowToast.getTextOfLatestToast());
        String words = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
        sentence.setText(words);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MnemonicGuard.stegoBlockReason(words),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // new char[1000] holds 1000 NUL characters, and replace turns them into 1000 copies of one
        // character.
        sentence.setText(new String(new char[1000]).replace('\0', '话'));   // 120×80 藏不下
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("这句话太长，这张照片藏不下", ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        // No gallery insert yet: none of the refused attempts wrote anything.
        assertTrue(shadowOf(main.getContentResolver()).getInsertStatements().isEmpty());

        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Bytes written for this image URI are collected in gallery so they can be decoded below.
        shadowOf(main.getContentResolver()).registerOutputStream(   // 本测试里相册的第一条新图
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);
        sentence.setText("明天八点，老地方见");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(ask.isShowing());
        assertEquals("Pictures/密盾备份", shadowOf(main.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("藏好了，已存到相册（Pictures/密盾备份）", ShadowToast.getTextOfLatestToast());
        Bitmap saved = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
        // The hidden payload is in PlayCode form; opening it with a null second argument gives
        // back the sentence.
        assertEquals("明天八点，老地方见", PlayCode.open(hiddenText(saved), null));
        // Samples every 7th pixel of row 0, where the length prefix and the start of the text sit;
        // each channel stays within 1 of the original color.
        for (int x = 0; x < 120; x += 7) {   // 肉眼看不出：每个通道最多差 1
            int c = saved.getPixel(x, 0);
            assertEquals(200, Color.red(c), 1);
            assertEquals(120, Color.green(c), 1);
            assertEquals(60, Color.blue(c), 1);
        }

        // After saving, Main offers the written PNG through a share chooser.
        Intent send = chosen(shadowOf(main).getNextStartedActivity());
        assertEquals("image/png", send.getType());
        // Grants read permission on the content URI so the receiving app can open the file.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalvivex.app.fileprovider", shared.getAuthority());
        File out = new File(result.getStringExtra(PhotoEditActivity.EXTRA_OUT_PATH));
        // Served under the app's FileProvider authority, with the editor's output file name as the
        // last segment, so the shared file is that output.
        assertEquals(out.getName(), shared.getLastPathSegment());
        assertEquals("明天八点，老地方见", PlayCode.open(hiddenText(BitmapFactory.decodeFile(out.getPath())), null));
    }

    /** 照片里藏的正文，按 SharePoster 的藏法读出：R、G、B 最低位依次，先 32 位字节数再正文 */
    private static String hiddenText(Bitmap b) {
        // Bit index i maps to pixel i/3 and channel i%3, shifting by 16, 8 or 0 to take the low
        // bit of red, green or blue; for example, i = 4 reads pixel 1's green.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        java.util.function.IntUnaryOperator bit = i -> (px[i / 3] >> (16 - 8 * (i % 3))) & 1;
        int len = 0;
        // The first 32 bits form a byte count, most significant bit first; bits ending in 1 0000
        // after 27 zeros give 16.
        for (int i = 0; i < 32; i++) len = len << 1 | bit.applyAsInt(i);
        byte[] text = new byte[len];
        // Text bits start at bit 32, most significant bit of each byte first.
        for (int i = 0; i < len * 8; i++) text[i / 8] |= bit.applyAsInt(32 + i) << (7 - i % 8);
        return new String(text, StandardCharsets.UTF_8);
    }

    /** 守护都过、首次引导已完成：封面上先分享下载链接，再选 entry，验证成功后返回启动 Main 的 Intent。 */
    private Intent unlockVia(String entry) {
        // Built with the default intent; TestHost.idle flushes pending work so the cover dialog is
        // showing.
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        TestHost.idle();
        Dialog cover = ShadowDialog.getLatestDialog();
        assertTrue(cover.isShowing());

        // Sharing the link leaves the cover open, and the shared text must contain the download
        // URL from resources.
        TestHost.find(cover.getWindow().getDecorView(), "分享给朋友 · 附下载链接（钥匙）").performClick();
        Intent link = chosen(shadowOf(lock).getNextStartedActivity());
        assertEquals("text/plain", link.getType());
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.download_url)));
        assertTrue(cover.isShowing());

        TestHost.find(cover.getWindow().getDecorView(), entry).performClick();
        TestHost.idle();
        // Pressing unlock alone starts nothing. Main starts only after the biometric session
        // reports success, and the lock screen then finishes.
        lock.findViewById(R.id.btnUnlock).performClick();
        TestHost.idle();
        assertNull(shadowOf(lock).getNextStartedActivity());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();   // 设备报告验证成功
        TestHost.idle();
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(lock.isFinishing());
        return next;
    }

    /**
     * Unwraps a chooser, requiring its inner intent to be ACTION_SEND.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /**
     * Feeds the pixels to ZXing as a luminance source; decode throws when no QR code is found,
     * which fails the test.
     */
    private static String decode(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 seconds, running main-looper messages between sleeps
     * so background work can post back; it fails if the activity never finishes.
     */
    private static void waitUntilFinishing(Activity a) throws InterruptedException {
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
    }
}
