/*
 * Click listener that keeps the nine values given at construction and, on each click, passes them
 * with the clicked view to SharePoster.onShowClick. The array fields hold references, so what the
 * caller or onShowClick stores in combined, frozenBit or frozenWd is seen on later clicks.
 */
package com.dalvivex.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 点击时把捕获的参数转交 SharePoster 的显示处理。 */
public final class PagerClickListener implements View.OnClickListener {
    public final TextView showBtn;
    public final Runnable openBody;
    public final Bitmap[] combined;
    public final Activity body;
    public final Bitmap[] frozenBit;
    public final int[] frozenWd;
    public final LinearLayout vault;
    public final SharePoster.PagerView pager;
    public final int color;

    /**
     * Stores each argument as given, with no null checks and no copies of the arrays.
     */
    public PagerClickListener(TextView showBtn, Runnable openBody, Bitmap[] combined, Activity body,
                              Bitmap[] frozenBit, int[] frozenWd,
                              LinearLayout vault, SharePoster.PagerView pager, int color) {
        this.showBtn = showBtn; this.openBody = openBody; this.combined = combined; this.body = body;
        this.frozenBit = frozenBit; this.frozenWd = frozenWd;
        this.vault = vault; this.pager = pager; this.color = color;
    }

    @Override
    public void onClick(View v) {
        SharePoster.onShowClick(showBtn, openBody, combined, body, frozenBit, frozenWd, vault, pager, color, v);
    }
}
