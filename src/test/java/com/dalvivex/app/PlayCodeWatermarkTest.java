/*
 * Checks two helpers under Robolectric with native graphics: PlayCode, which turns text into a
 * prefixed code with an optional password, and WatermarkRemover.fill, which repaints the pixels a
 * byte mask selects. The PlayCode tests round-trip one fixed string through wrap and open and then
 * show that foreign, truncated or damaged input opens to null. The watermark tests build a 60×60
 * colour ramp crossed by a red stripe, mask the stripe and compare each filled pixel with the ramp
 * colour for its column.
 */
package com.dalvivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayCodeWatermarkTest {

    /**
     * Mixes CJK characters, a middle dot, spaces and the URL characters / ? & = so that wrap and
     * open must carry non-ASCII and reserved characters through unchanged.
     */
    private static final String TEXT = "会议改到 3 点 · room B/12?&x=1";

    @Test public void playCodeWithoutPasswordOpensWithAnything() {
        String code = PlayCode.wrap(TEXT, "");
        assertTrue(PlayCode.isPlay(code));
        assertFalse(PlayCode.hasPassword(code));
        // The plain text must not show inside the code, so wrap encodes the text and does not just
        // add a prefix.
        assertFalse(code.contains("会议"));
        // A code made with an empty password opens whatever password is passed, null included.
        assertEquals(TEXT, PlayCode.open(code, null));
        assertEquals(TEXT, PlayCode.open(code, "whatever"));
    }

    @Test public void playCodeWithPasswordNeedsTheRightOne() {
        String code = PlayCode.wrap(TEXT, "芝麻开门");
        assertTrue(PlayCode.hasPassword(code));
        assertFalse(code.contains("芝麻开门"));
        assertEquals(TEXT, PlayCode.open(code, "芝麻开门"));
        // A wrong or missing password gives null, never garbled text.
        assertNull(PlayCode.open(code, "芝麻关门"));
        assertNull(PlayCode.open(code, null));
        // The empty string does not count as a match for a real password.
        assertFalse(PlayCode.checkPassword(code, ""));
    }

    @Test public void brokenCodesOpenToNull() {
        assertNull(PlayCode.open(TEXT, null));                      // not a fun code at all
        assertNull(PlayCode.open(PlayCode.PREFIX + "aGVsbG8", null)); // separator cut off
        assertNull(PlayCode.open(PlayCode.PREFIX + "A.", null));      // body cut to a single base64 digit
        String code = PlayCode.wrap(TEXT, "pw");
        // Dropping the last character of a protected code makes open fail even with the right
        // password.
        assertNull(PlayCode.open(code.substring(0, code.length() - 1), "pw")); // password segment damaged
    }

    /** Background: a horizontal colour ramp. Watermark: a red stripe, rows 28..31, x 20..39. */
    private static Bitmap stripedPicture() {
        Bitmap b = Bitmap.createBitmap(W, W, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < W; y++)
            for (int x = 0; x < W; x++)
                b.setPixel(x, y, y >= 28 && y <= 31 && x >= 20 && x <= 39 ? Color.RED : ramp(x));
        return b;
    }

    /**
     * Stripe rows 28..31 and columns 20..39 lie inside this 60-pixel square, with clean ramp rows
     * above and below for the fill to copy.
     */
    private static final int W = 60;

    /**
     * The colour depends only on x: red rises by 2 per column and blue falls by 2, from
     * (60,120,200) at x = 0 to (178,120,82) at x = 59.
     */
    private static int ramp(int x) { return Color.rgb(60 + x * 2, 120, 200 - x * 2); }

    @Test public void paintedMaskOverStripeIsFilledFromSurroundings() {
        Bitmap src = stripedPicture();
        byte[] mask = new byte[W * W];
        // The mask runs one pixel past the stripe on every side (rows 27..32, x 19..40), so no red
        // pixel is left outside it.
        for (int y = 27; y <= 32; y++) for (int x = 19; x <= 40; x++) mask[y * W + x] = 1;

        Bitmap out = WatermarkRemover.fill(src, mask);

        // fill must return a new bitmap and leave the source as it was.
        assertNotSame(src, out);
        assertEquals(Color.RED, src.getPixel(30, 30)); // input left as it was
        for (int y = 0; y < W; y++) {
            for (int x = 0; x < W; x++) {
                int got = out.getPixel(x, y);
                if (mask[y * W + x] == 0) {
                    // Pixels outside the mask must be copied exactly.
                    assertEquals(x + "," + y, src.getPixel(x, y), got);
                } else {
                    int want = ramp(x);
                    int d = Math.abs(Color.red(got) - Color.red(want)) + Math.abs(Color.green(got) - Color.green(want))
                            + Math.abs(Color.blue(got) - Color.blue(want));
                    // d sums the absolute channel differences; a limit of 24 allows, for example,
                    // each channel to be off by 8.
                    assertTrue(x + "," + y + " off by " + d, d <= 24);
                }
            }
        }
    }

    @Test public void emptyOrMisSizedMaskReturnsInput() {
        Bitmap src = stripedPicture();
        // An all-zero mask selects nothing, so the same object comes back.
        assertSame(src, WatermarkRemover.fill(src, new byte[W * W]));
        byte[] wrong = new byte[W * W - 1];
        wrong[0] = 1;
        // A mask one entry short of W*W is rejected even though it marks a pixel.
        assertSame(src, WatermarkRemover.fill(src, wrong));
        assertSame(src, WatermarkRemover.fill(src, null));
    }
}
