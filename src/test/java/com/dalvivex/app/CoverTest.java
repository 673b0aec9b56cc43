/*
 * Walks the cover-image flow from the lock screen's cover dialog. The "change image" option opens
 * a choice dialog, and its positive button starts a content pick. A 150x90 PNG served by the
 * shadow content resolver then becomes the custom cover at its own size. The neutral button
 * restores the built-in picture, which loads at 720x420. Native graphics mode makes the PNG really
 * encode and decode. swap returns the choice dialog's message so the second call can check its
 * wording.
 */
package com.dalvivex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** 封面换图：相册选的图，再用回内置山景。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverTest {

    @Test public void coverTakesPickedPhotoThenBuiltIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestHost.pastFirstRun();
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        TestHost.idle();
        swap(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadowOf(lock).getNextStartedActivityForResult();
        // The started intent wraps the real request in EXTRA_INTENT, and that inner intent must be
        // ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(150, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://gallery/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        // The current latest dialog is remembered so the wait below can see when loading has
        // finished and a new dialog has appeared.
        Dialog ask = ShadowDialog.getLatestDialog();
        shadowOf(lock).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Loading the picked image finishes asynchronously, so the loop sleeps and drains the
        // looper up to 200 times, about 5 seconds, until a new dialog replaces ask.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == ask; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("封面已换好", ShadowToast.getTextOfLatestToast());
        assertTrue(CoverDialog.hasCustomCover(app));
        assertEquals("150x90", size(CoverDialog.loadCover(app)));

        // On the second swap, the choice message notes that the cover has already been changed.
        // After restoring, a cover dialog is showing again.
        assertTrue(swap(AlertDialog.BUTTON_NEUTRAL).contains("（现在已经换过了）"));
        assertEquals("已恢复成默认封面", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(CoverDialog.hasCustomCover(app));
        assertEquals("720x420", size(CoverDialog.loadCover(app)));
    }

    private static String size(Bitmap b) { return b.getWidth() + "x" + b.getHeight(); }

    /** 封面「换一张图」→ 选项里点 button；返回选项说明 */
    private static String swap(int button) {
        Dialog cover = ShadowDialog.getLatestDialog();
        TestHost.find(cover.getWindow().getDecorView(), "换一张图").performClick();
        TestHost.idle();
        // The cover dialog must close before the choice dialog opens, so the latest AlertDialog
        // read next is the choice dialog.
        assertFalse(cover.isShowing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(ask).getMessage().toString();
        ask.getButton(button).performClick();
        TestHost.idle();
        return msg;
    }
}
