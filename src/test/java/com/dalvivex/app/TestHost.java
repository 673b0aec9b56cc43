/*
 * Shared helpers for Robolectric tests. They fake this app's signing certificate in the shadow
 * package manager, write the preference flags that mark first run as done, reset static fields
 * that would otherwise carry state from one test into the next, run the main looper and search a
 * view tree by its text.
 */
package com.dalvivex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

/** 测试共用：把签名证书装成本应用已安装包的签名（GET_SIGNATURES 与 signingInfo 两处，与 Android 一致）。 */
final class TestHost {
    private TestHost() {}

    /** 项目签名证书（DER），相对项目根目录读取 */
    static byte[] projectCert() {
        try {
            // The relative path resolves against the working directory, so the tests must run from
            // the project root.
            return Files.readAllBytes(Paths.get("signing/app-cert.der"));
        } catch (Exception e) {
            // A read failure becomes an AssertionError that names the path, so the test fails with
            // the missing file shown.
            throw new AssertionError("signing/app-cert.der", e);
        }
    }

    /** 装上项目证书：LockActivity 的签名校验随之通过 */
    static void installSignature() {
        installSignature(projectCert());
    }

    /** 装上给定证书（DER）；null 表示本应用没有任何签名 */
    static void installSignature(byte[] der) {
        Context c = RuntimeEnvironment.getApplication();
        // Edits the package info that the shadow package manager hands out for this app, so later
        // lookups see the change.
        PackageInfo pi = shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName());
        Signature[] sigs = der == null ? null : new Signature[] {new Signature(der)};
        pi.signatures = sigs;
        // signingInfo is cleared first, so a null certificate leaves both fields null and nothing
        // from an earlier call remains.
        pi.signingInfo = null;
        if (sigs != null) {
            // The same signature array goes into SigningInfo through its Robolectric shadow, so
            // the old and new signature lookups agree.
            pi.signingInfo = new SigningInfo();
            ((ShadowSigningInfo) Shadow.extract(pi.signingInfo)).setSignatures(sigs);
        }
    }

    /** 装上项目证书，并记下首次运行的说明书、免责声明和手机检测都已确认（如应用自己所记）：锁屏直接到封面 */
    static void pastFirstRun() {
        installSignature();
        // Runs before any lock screen is built, so a guide left open by an earlier test cannot
        // change the flow.
        noGuideLeft();
        Context app = RuntimeEnvironment.getApplication();
        // commit writes at once, so the flags are already stored when the next activity reads
        // them; the file and key names must match the ones the app reads.
        app.getSharedPreferences("dalvivex_guide", 0).edit()
                .putBoolean("guide_read", true).putBoolean("disclaimer_read", true).commit();
        app.getSharedPreferences("dalvivex_lock", 0).edit().putBoolean("phonecheck_done", true).commit();
    }

    /**
     * GuideDialog 用静态弱引用记着正显示的说明书及其页面；前面测试没销毁的锁屏把它留了下来，
     * 新锁屏就当说明书还开着（封面等约 3 s、引导不弹）。真机上每次启动是新进程，这里清掉。
     */
    static void noGuideLeft() {
        // Both fields get empty weak references rather than null, so they read as holding nothing.
        ReflectionHelpers.setStaticField(GuideDialog.class, "cur", new WeakReference<>(null));
        ReflectionHelpers.setStaticField(GuideDialog.class, "curAct", new WeakReference<>(null));
    }

    /** FileProvider 按 authority 把根目录缓存在静态表里；每个测试的缓存目录都是新的，先清掉 */
    static void freshFileProvider() {
        // Swaps in an empty map, dropping roots cached from earlier tests' cache directories.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** 主线程消息跑一秒（对话框、延时任务） */
    static void idle() {
        // Moves the main looper's clock forward one second and runs every message due in that
        // window, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** 视图树里文字正好是 text 的那个视图 */
    static View find(View v, String text) {
        // Depth-first in child order: a view matches only if its whole text equals text, and the
        // first match wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
