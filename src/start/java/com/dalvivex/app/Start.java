/*
 * Boots the app under Robolectric the way the launcher would and dumps its first screen. start
 * installs the signing certificate through TestHost, resolves the launcher intent to its activity
 * class, drives that activity through setup, and lets the main looper run two seconds of queued
 * work. show then prints every visible text and renders the view tree to a PNG: once for the
 * screen, and once more for a dialog if one is still showing.
 */
package com.dalvivex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app under Robolectric as Android would, from the manifest's launcher intent.
 * Android's part is only the installed package's signing certificate. Prints what the first screen
 * shows and saves it as PNGs under target/. Run with: mvn -B test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        TestHost.installSignature();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        // Two seconds of simulated time let work posted with a delay during startup run before
        // anything is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("== screen: " + cls.getSimpleName());
        show(a.getWindow().getDecorView(), "target/start-screen.png");
        // Only the most recent dialog is checked, and only while it is still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("== dialog on it:");
            show(d.getWindow().getDecorView(), "target/start-dialog.png");
        }
    }

    private static void show(View root, String png) throws Exception {
        print(root);
        int w = 1080, h = 2340;
        // The width is fixed at 1080 pixels and the height may grow up to 2340, so the PNG is as
        // tall as the content needs.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        // A zero measured height is raised to 1, because Bitmap.createBitmap rejects a zero
        // height.
        root.layout(0, 0, w, Math.max(1, root.getMeasuredHeight()));
        Bitmap b = Bitmap.createBitmap(w, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File f = new File(png);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("   (saved " + f.getPath() + ")");
    }

    private static void print(View v) {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println("   " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
