/*
 * Stores a theme through ThemeManager or straight into preferences, opens LockActivity and reads
 * back the window background, status bar and text colours. It covers a preset, an unknown id that
 * falls back to green, and a custom dark colour. It also lays out a ThemePreviewView at a fixed
 * size, draws it into a bitmap and samples the background, the card border and the card.
 */
package com.dalvivex.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** 存下的配色主题（预设 / 自定义）在锁屏上生效；主题色板按所选底色画出派生边框。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest {

    /**
     * The application context that ThemeManager writes to and LockActivity reads from.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each LockActivity passes its signature check.
     */
    @Before public void signed() { TestHost.installSignature(); }

    @Test public void storedPresetPaintsLockScreenAndBadIdFallsBackToGreen() {
        ThemeManager.set(app, ThemeManager.PURPLE);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        // Purple preset background; the version text stays dark.
        assertEquals(0xFFF1ECFA, windowBg(lock));
        assertEquals(0xFF1A2233, ((TextView) lock.findViewById(R.id.tvLockVersion)).getCurrentTextColor());

        // Writes id 42, which is no theme, straight into the preference ThemeManager uses.
        app.getSharedPreferences("dalvivex_ui_state", 0).edit().putInt("theme_id", 42).commit();
        assertEquals(0xFFE9F6EE, windowBg(Robolectric.buildActivity(LockActivity.class).setup().get()));
    }

    @Test public void storedCustomColourRepaintsLockScreenForDarkBackground() {
        ThemeManager.set(app, ThemeManager.CUSTOM);
        ThemeManager.setCustomBg(app, 0x2B1B4D);   // 无 alpha 也按不透明存
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertEquals(0xFF2B1B4D, windowBg(lock));
        assertEquals(0xFF2B1B4D, lock.getWindow().getStatusBarColor());
        // On a dark custom background both the version and the hint text switch to light colours.
        assertEquals(0xFFF2F5FA, ((TextView) lock.findViewById(R.id.tvLockVersion)).getCurrentTextColor());
        assertEquals(0xFFAEBBCE, ((TextView) lock.findViewById(R.id.tvLockHint)).getCurrentTextColor());
    }

    /**
     * The qualifier fixes the density at 3 px per dp.
     */
    @Test @Config(qualifiers = "xxhdpi")   // 3 px/dp：1dp 描边正好盖住整像素
    public void previewDrawsBackgroundAndDerivedBorder() {
        // 深底向白派生、浅底向黑派生
        int[][] cases = {{0x1F2937, 0xFF1F2937, 0xFF434B57}, {0xFFE9F6EE, 0xFFE9F6EE, 0xFFCDD8D1}};
        for (int[] c : cases) {
            ThemePreviewView v = new ThemePreviewView(app);
            v.setBg(c[0]);
            v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
            // Exact measure specs and layout give the view its 300×240 size without a window.
            v.layout(0, 0, 300, 240);
            Bitmap b = Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            assertEquals(c[1], b.getPixel(150, 10));      // 底色
            // y = 23 lies inside the border stroke; y = 10 above it is plain background and y = 40
            // below it is card.
            assertEquals(c[2], b.getPixel(150, 23));      // 卡片上边框（y = 24 ± 1.5）
            assertEquals(0xFFFFFFFF, b.getPixel(150, 40)); // 白卡片
        }
    }

    private static int windowBg(LockActivity a) {
        // Casts to ColorDrawable, so it fails if the window background is any other drawable type.
        return ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor();
    }
}
