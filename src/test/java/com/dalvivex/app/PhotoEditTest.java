/*
 * Exercises PhotoEditActivity on a known 40×30 picture under native graphics, so pixel values are
 * real. open writes the picture as a PNG into the cache dir and launches the editor with that
 * path. Tests press toolbar buttons, filter chips and sliders, then done() presses Done, waits for
 * the activity to finish and decodes the PNG it reports. The editor renders off the main thread,
 * so await polls while idling the main looper.
 */
package com.dalvivex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** 照片编辑页按 pe_path 打开一张图；旋转、镜像、滤镜、拼图后完成交回 PNG，返回则什么都不交。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept from open so backReturnsNothing can pause, stop and destroy the same activity.
     */
    private ActivityController<PhotoEditActivity> screen;

    /** 40×30：左上红、左下蓝、右半绿 */
    private static Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                b.setPixel(x, y, x >= 20 ? Color.GREEN : y < 15 ? Color.RED : Color.BLUE);
        return b;
    }

    private PhotoEditActivity open() throws Exception {
        File f = new File(app.getCacheDir(), "in.png");
        try (FileOutputStream os = new FileOutputStream(f)) { picture().compress(Bitmap.CompressFormat.PNG, 100, os); }
        Intent i = new Intent(app, PhotoEditActivity.class).putExtra(PhotoEditActivity.EXTRA_PATH, f.getAbsolutePath());
        screen = Robolectric.buildActivity(PhotoEditActivity.class, i).setup();
        return screen.get();
    }

    /** 编辑页在后台线程干活：反复跑主线程消息，直到条件成立 */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 tries of 10 ms, about 10 seconds; the final assert turns a timeout into a
        // test failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** 完成 → RESULT_OK，交回的 PNG */
    private static Bitmap done(PhotoEditActivity a) throws Exception {
        a.findViewById(R.id.peBtnDone).performClick();
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        File out = new File(shadowOf(a).getResultIntent().getStringExtra(PhotoEditActivity.EXTRA_OUT_PATH));
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(out)) { assertEquals(4, in.read(head)); }
        // The first four bytes must be the PNG signature, so the output is PNG whatever the file
        // is named.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
        return BitmapFactory.decodeFile(out.getPath());
    }

    private static void assertGray(int expected, int c) {
        // Each channel may be off by up to 3, allowing for rounding in the gray conversion.
        for (int ch : new int[] {Color.red(c), Color.green(c), Color.blue(c)}) assertEquals(expected, ch, 3);
    }

    @Test public void mirrorRotateAndBlackWhiteFilter() throws Exception {
        PhotoEditActivity a = open();
        // Order matters: mirroring first and then rotating clockwise is what places the colors as
        // asserted below.
        a.findViewById(R.id.peBtnMirror).performClick();
        a.findViewById(R.id.peBtnRotR).performClick();
        LinearLayout chips = a.findViewById(R.id.peFilterBox);
        // Filter chips are addressed by their position in peFilterBox.
        chips.getChildAt(6).performClick();   // 黑白
        Bitmap out = done(a);
        // 先左右翻再顺时针转 90°：绿半边到上方，红在右下，蓝在左下；灰度 = 0.299R + 0.587G + 0.114B
        assertEquals(30, out.getWidth());
        assertEquals(40, out.getHeight());
        // Worked values: green gives 0.587×255 ≈ 150 at the top, red gives 0.299×255 ≈ 76 at lower
        // right, and blue gives 0.114×255 ≈ 29 at lower left.
        assertGray(150, out.getPixel(15, 8));
        assertGray(76, out.getPixel(24, 30));
        assertGray(29, out.getPixel(6, 30));
    }

    /** 像用户那样把名为 name 的那行拖到 value，等预览换上新图；预览上的图不能是回收过的 */
    private static void slide(PhotoEditActivity a, String name, int value) throws Exception {
        ImageView iv = a.findViewById(R.id.peImage);
        Bitmap before = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // Finds the row by its label text, then the SeekBar inside the same parent.
        SeekBar sb = ((View) TestHost.find(a.getWindow().getDecorView(), name).getParent()).findViewById(R.id.rowSeek);
        sb.setProgress(value);
        // setProgress reports fromUser as false, so the listener is called again with true, as a
        // drag would.
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, value, true);
        // Advances the main looper's clock by 200 ms so the throttled render is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));   // 滑动节流
        // Compares identity: the preview must switch to a new Bitmap object.
        await(() -> ((BitmapDrawable) iv.getDrawable()).getBitmap() != before);
        assertFalse(name, ((BitmapDrawable) iv.getDrawable()).getBitmap().isRecycled());
    }

    @Test public void slidersKeepPreviewLiveAndResetPutsThemBack() throws Exception {
        PhotoEditActivity a = open();
        slide(a, "美白", 60);
        slide(a, "亮度", 150);   // +50
        slide(a, "对比度", 130);
        View brightRow = (View) TestHost.find(a.getWindow().getDecorView(), "亮度").getParent();
        a.findViewById(R.id.peBtnReset).performClick();
        // Reset puts the brightness bar back at its centre of 100, shown as 0.
        assertEquals(100, ((SeekBar) brightRow.findViewById(R.id.rowSeek)).getProgress());
        assertEquals("0", ((TextView) brightRow.findViewById(R.id.rowValue)).getText().toString());
        // With every slider reset, the top-left pixel comes out exactly red.
        assertEquals(Color.RED, done(a).getPixel(5, 5));
    }

    @Test public void joinPicksSecondPictureSideBySide() throws Exception {
        PhotoEditActivity a = open();
        ((LinearLayout) a.findViewById(R.id.peFilterBox)).getChildAt(6).performClick();   // 黑白
        a.findViewById(R.id.peBtnJoin).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The join request is wrapped in a chooser, and its inner intent asks the gallery for
        // content.
        assertEquals(Intent.ACTION_GET_CONTENT,   // 选择器里包着的相册请求
                ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Bitmap second = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        second.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        second.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://gallery.test/photo/2");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The layout choice dialog appears only after the second picture has loaded in the
        // background.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // 左右拼
        ImageView iv = a.findViewById(R.id.peImage);
        // 拼好的预览也带着黑白滤镜
        await(() -> {
            Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            // A width of 80 means two 40-wide pictures side by side; at (5,5) red equals blue only
            // once the gray filter applies, since the original is pure red there.
            return shown.getWidth() == 80 && Color.red(shown.getPixel(5, 5)) == Color.blue(shown.getPixel(5, 5));
        });

        Bitmap out = done(a);
        assertEquals(80, out.getWidth());
        assertEquals(30, out.getHeight());
        // The left half keeps the filtered original: red at (5,5) gives 76, and green at (30,20)
        // gives 150.
        assertGray(76, out.getPixel(5, 5));
        assertGray(150, out.getPixel(30, 20));
        // White stays exactly white under the gray weights, since 0.299 + 0.587 + 0.114 = 1.
        assertEquals(Color.WHITE, out.getPixel(60, 15));
    }

    @Test public void backReturnsNothing() throws Exception {
        PhotoEditActivity a = open();
        a.findViewById(R.id.peBtnRotL).performClick();
        a.findViewById(R.id.peBtnBack).performClick();
        // Back finishes at once with RESULT_CANCELED and no result intent.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
        // 旋转后的节流渲染还没跑就离开了：不能再往已关掉的线程池里投
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
