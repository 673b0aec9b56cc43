/*
 * Draws a miniature screen for a theme swatch: a rounded background in the selected color, a white
 * card stroked with ThemeManager.deriveLine, two text bars in the light text colors, and an accent
 * button block. setBg forces full opacity and invalidates the view so onDraw repaints with the new
 * color. One Paint and one RectF are reused for every shape, so the paint style must be restored
 * to FILL after the stroke pass.
 */
package com.dalvivex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 主题选择页的色板。把小卡片画成选中的 bg 色 + 白色卡片 + 文字条与主按钮小样。
 *
 * 注：颜色代表"所应用的主题底色"，而不是"主题名"。
 */
public class ThemePreviewView extends View {
    /**
     * The default matches the first SWATCH entry, used until setBg is called.
     */
    private int bg = 0xFFE9F6EE;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();

    public ThemePreviewView(Context c) { super(c); }
    public ThemePreviewView(Context c, AttributeSet attrs) { super(c, attrs); }
    public ThemePreviewView(Context c, AttributeSet attrs, int defStyleAttr) { super(c, attrs); }

    /**
     * Alpha is forced to full, so 0x00FF0000 becomes 0xFFFF0000.
     */
    public void setBg(int argb) { this.bg = argb | 0xFF000000; invalidate(); }

    @Override protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight();
        float rrad = dp(12);
        // 整体背景圆角补画
        p.setColor(bg);
        r.set(0, 0, w, h); cv.drawRoundRect(r, rrad, rrad, p);
        // 白色卡片
        float padX = dp(10), padY = dp(8);
        float right = w - dp(10), bottom = h - dp(8);
        p.setColor(0xFFFFFFFF);
        r.set(padX, padY, right, bottom);
        cv.drawRoundRect(r, dp(10), dp(10), p);
        // 卡片描边
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1));
        p.setColor(ThemeManager.deriveLine(bg));
        cv.drawRoundRect(r, dp(10), dp(10), p);
        // Without this reset, the bars and button would be drawn as outlines, as would the
        // background on the next onDraw.
        p.setStyle(Paint.Style.FILL);
        // 标题条
        p.setColor(ThemeManager.TXT_LIGHT_BG);
        // inner is the card width; the title bar spans 52% of it and the subtitle bar 36%, both
        // inset 12dp from the card's left edge.
        float inner = right - padX;
        r.set(dp(12) + padX, dp(10) + padY, dp(12) + padX + 0.52f * inner, dp(10) + padY + dp(6));
        cv.drawRoundRect(r, dp(3), dp(3), p);
        // 副标题条
        p.setColor(ThemeManager.TXT2_LIGHT_BG);
        r.set(dp(12) + padX, dp(22) + padY, padX + dp(12) + inner * 0.36f, padY + dp(22) + dp(5));
        cv.drawRoundRect(r, dp(2.5f), dp(2.5f), p);
        // 主按钮
        float bRight = right - dp(12);
        // The button is 46dp wide and 18dp tall, placed 12dp in from the card's right edge and 8dp
        // above its bottom.
        float bLeft = bRight - dp(46);
        float bTop = bottom - dp(26);
        float bBottom = bottom - dp(8);
        p.setColor(ThemeManager.ACC_LIGHT_BG);
        r.set(bLeft, bTop, bRight, bBottom);
        cv.drawRoundRect(r, dp(8), dp(8), p);
    }

    /**
     * No rounding is applied, since the canvas accepts fractional pixels.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
