/*
 * Forwards each click from the parts menu to SharePoster.DiyEditor.onPartsSheetClick, with the
 * activity, logo path, logo view, text view and dialog captured at construction and the clicked
 * view.
 */
package com.dalvivex.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/** 组件菜单里的点击：把捕获的参数转交 DiyEditor 处理。 */
public final class PartsSheetClickListener implements View.OnClickListener {
    public final Activity activity;
    public final String logoPath;
    public final SharePoster.DiyEditor.LogoView logoView;
    public final TextView textView;
    public final Dialog dialog;

    /**
     * lv, tv and d are stored as logoView, textView and dialog, with no null checks.
     */
    public PartsSheetClickListener(Activity activity, String logoPath, SharePoster.DiyEditor.LogoView lv, TextView tv, Dialog d) {
        this.activity = activity; this.logoPath = logoPath; this.logoView = lv; this.textView = tv; this.dialog = d;
    }

    @Override
    public void onClick(View v) {
        SharePoster.DiyEditor.onPartsSheetClick(activity, logoPath, logoView, textView, dialog, v);
    }
}
