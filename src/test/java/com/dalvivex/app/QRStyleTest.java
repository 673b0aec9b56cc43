/*
 * Renders a QR code with round dots, circular eyes, a rounded outline and a gradient palette, then
 * reads it back with ZXing, both bare and inside heart, star and shield frames. It also checks how
 * QRStyle.isLightBackground sorts two palettes.
 */
package com.dalvivex.app;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** 带样式与外框的二维码仍能扫回原文；底色明暗判断。平铺方点的码由 MainFlowTest 经主页扫过。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRStyleTest {

    /**
     * Copies every ARGB pixel into one array and hands it to ZXing: HybridBinarizer picks the
     * dark/light threshold locally, which tolerates gradients. QRCodeReader throws if it finds no
     * code, and that fails the test.
     */
    private static String decode(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    @Test public void styledAndFramedCodesDecodeBack() throws Exception {
        String text = "暗号：老地方见 https://dalvivex.example/q?x=1";
        Bitmap qr = QRStyle.render(text, 400, "H", QRStyle.DOT_ROUND, QRStyle.EYE_CIRCLE,
                QRStyle.OUTLINE_ROUND, QRStyle.PALETTES[8], 2);   // 蓝紫渐变
        assertEquals(text, decode(qr));
        for (int frame : new int[] {QRStyle.FRAME_HEART, QRStyle.FRAME_STAR, QRStyle.FRAME_SHIELD}) {
            // The frame colour is an opaque ARGB value; each frame is drawn around the same
            // rendered code.
            Bitmap framed = QRStyle.decorateWithFrame(qr, frame, 0xFFB91C1C);
            // A frame adds a margin, so the framed bitmap must be wider than the code alone.
            assertTrue(framed.getWidth() > qr.getWidth());
            assertEquals(text, decode(framed));
        }
    }

    @Test public void lightBackgroundByLuma() {
        assertTrue(QRStyle.isLightBackground(QRStyle.PALETTES[0]));      // 白底
        assertFalse(QRStyle.isLightBackground(QRStyle.PALETTES[12]));    // 深底浅码
    }
}
