/*
 * Installs a process-wide default uncaught-exception handler that formats the throwable with
 * device and app-version details and writes it to a file in the files directory. For crashes off
 * the main thread it also posts a non-cancelable alert on the activity last passed to track() and
 * waits briefly. It then hands the exception to the handler that was in place before. install()
 * must run before any crash is reported; it also stores the application context that appVersionOf
 * reads. The next launch can read the report with readLastCrash and remove it with clearLastCrash;
 * note() and hardenDialogWindow() are small helpers for other classes.
 */
package com.dalvivex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 崩溃兜底。
 * 未捕获异常时在当前界面弹出错误 + 调用栈（主线程崩溃时不弹），并把报告存到 files/last_crash.txt，供下次启动读取，
 * 然后交给原来的默认处理器结束进程。
 * 用 track(Activity) 记录当前界面。
 */
public final class CrashGuard {

    private static final String TAG = "DalviVex";
    /**
     * Single report file overwritten on each crash, so only the latest report is kept.
     */
    private static final String CRASH_FILE = "last_crash.txt";

    // install 时保存的 app context，用于读取应用版本
    private static volatile Context sAppContext = null;

    // 当前界面 Activity，用于弹出错误对话框
    private static volatile java.lang.ref.WeakReference<Activity> cur =
            new java.lang.ref.WeakReference<Activity>(null);

    /**
     * Makes repeated install() calls return early, so the handler is not wrapped around itself.
     */
    private static volatile boolean installed = false;

    private CrashGuard() {}

    /** 记录当前界面 Activity。 */
    public static void track(Activity a) {
        // A weak reference lets a destroyed activity be collected; get() then returns null and no
        // crash dialog is attempted.
        try { cur = new java.lang.ref.WeakReference<Activity>(a); } catch (Throwable ignore) {}
    }

    private static Activity currentActivity() {
        try { return cur.get(); } catch (Throwable ignore) { return null; }
    }

    /** 安装默认未捕获异常处理：保存报告并在当前界面弹出错误。只生效一次。 */
    public static void install(final Context ctx) {
        if (installed) return; installed = true;
        try { sAppContext = ctx.getApplicationContext(); } catch (Throwable ignore) {}
        // The previous default handler is kept and called last; on Android it ends the process.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Anything thrown while saving or showing is swallowed, so the previous handler is
            // still reached.
            @Override
            public void uncaughtException(final Thread t, final Throwable ex) {
                try {
                    final String detail = describe(ex);
                    // 把闪退报告写进本地文件，下次启动可读取
                    saveLastCrash(ctx, detail);
                    // 主线程崩了就画不出弹窗：只存报告，下次启动再显示
                    if (t != Looper.getMainLooper().getThread()) {
                        // showError only posts work to the UI thread and returns; the 2.5s sleep
                        // that follows runs on the crashing background thread, leaving the main
                        // thread free to draw the dialog.
                        showError(ctx, detail);      // 在 UI 线程弹出
                        // 留时间让弹窗显示
                        Thread.sleep(2500);
                    }
                } catch (Throwable ignore) {
                }
                // Reached on every path; when no handler existed before install(), nothing further
                // is done here.
                if (prev != null) prev.uncaughtException(t, ex);
            }
        });
    }

    // ===== 闪退报告存取 =====
    private static void saveLastCrash(Context ctx, String detail) {
        try {
            File f = new File(ctx.getFilesDir(), CRASH_FILE);
            // Opened with append = false, replacing any older report.
            try (FileOutputStream os = new FileOutputStream(f, false)) {
                os.write(detail.getBytes("UTF-8"));
            }
        } catch (Throwable ignore) {}
    }

    /** 读取最近一次的闪退报告（读后不删除，由 clearLastCrash 清除）。没有时返回 null。 */
    public static String readLastCrash(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), CRASH_FILE);
            if (!f.exists()) return null;
            // The buffer is sized from the file length and filled by a single read; an empty file
            // gives n ≤ 0 and null.
            byte[] b = new byte[(int) f.length()];
            int n;
            try (java.io.FileInputStream is = new java.io.FileInputStream(f)) { n = is.read(b); }
            if (n <= 0) return null;
            return new String(b, 0, n, "UTF-8");
        } catch (Throwable ignore) { return null; }
    }

    /** 删除闪退报告。 */
    public static void clearLastCrash(Context ctx) {
        try { File f = new File(ctx.getFilesDir(), CRASH_FILE); if (f.exists()) f.delete(); } catch (Throwable ignore) {}
    }

    // ===== 日志与弹窗加固 =====

    /** 把非致命异常写进日志。 */
    public static void note(String where, Throwable e) {
        // `where` becomes the log message, with the throwable's stack trace attached.
        try { Log.w(TAG, where, e); } catch (Throwable ignore) {}
    }

    /** 给弹窗开启 filterTouchesWhenObscured，被其它窗口遮盖时忽略触摸。 */
    public static void hardenDialogWindow(android.app.Dialog d) {
        if (d == null) return;
        try {
            android.view.Window w = d.getWindow();
            if (w != null && w.getDecorView() != null) {
                w.getDecorView().setFilterTouchesWhenObscured(true);
            }
        } catch (Throwable ignore) {}
    }

    private static String describe(Throwable ex) {
        // A null throwable yields only the translated placeholder, without device or version
        // lines.
        if (ex == null) return I18n.t("未知错误");
        StringBuilder sb = new StringBuilder();
        sb.append(ex.getClass().getName());
        if (ex.getMessage() != null) sb.append(": ").append(ex.getMessage());
        sb.append(I18n.t("\n\n设备："))
          .append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
          .append("\nAndroid ").append(Build.VERSION.RELEASE)
          .append(" (API ").append(Build.VERSION.SDK_INT).append(')')
          .append(I18n.t("\n应用版本："))
          .append(appVersionOf());
        StackTraceElement[] frames = ex.getStackTrace();
        if (frames != null && frames.length > 0) {
            sb.append(I18n.t("\n\n调用位置："));
            // At most the top six stack frames are listed, each on its own line indented two
            // spaces; a 40-frame trace still yields six lines.
            int max = Math.min(6, frames.length);
            for (int i = 0; i < max; i++) sb.append("\n  ").append(frames[i].toString());
        }
        return sb.toString();
    }

    private static String appVersionOf() {
        try {
            Context c = sAppContext;
            if (c == null) return I18n.t("(未知)");
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            long code;
            // API 28+ exposes the long version code; older releases fall back to the int field,
            // giving text such as "1.2 (12)".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) code = pi.getLongVersionCode();
            else code = pi.versionCode;
            return pi.versionName + " (" + code + ")";
        } catch (Throwable t) { return I18n.t("(未知)"); }
    }

    // 在 UI 线程弹出闪退对话框；当前界面不可用时不弹。
    private static void showError(Context ctx, final String detail) {
        // 用当前 Activity 而不是 ctx 弹窗
        final Activity a = currentActivity();
        // A finishing activity is skipped as well, so in that case only the saved report records
        // the crash.
        if (a == null || a.isFinishing()) return;
        try {
            a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        AlertDialog.Builder b = new AlertDialog.Builder(a)
                                .setTitle(I18n.t("应用遇到问题"))
                                .setMessage(detail + I18n.t("\n\n你可以截图反馈，以便定位问题。"))
                                .setCancelable(false)
                                .setPositiveButton(I18n.t("退出"), new DialogInterface.OnClickListener() {
                                    // The Exit button ends the process at once, without waiting
                                    // for the sleeping handler thread to call the previous
                                    // handler.
                                    @Override public void onClick(DialogInterface d, int w) { exitNow(); }
                                });
                        I18n.showDlg(b);
                    } catch (Throwable ignore) {}
                }
            });
        } catch (Throwable ignore) {}
    }

    /** 结束进程：先 killProcess，再 System.exit 兜底。 */
    private static void exitNow() {
        // Kills the app's own process; System.exit(1) is reached only if the process is still
        // alive after that.
        try { android.os.Process.killProcess(android.os.Process.myPid()); } catch (Throwable ignore) {}
        System.exit(1);
    }
}
