/*
 * Exercises CrashGuard as installed by App.onCreate. The guard wraps the default
 * uncaught-exception handler present at install time, saves a report to last_crash.txt and then
 * hands the throwable on. A crash on the main thread is only saved and forwarded, with no new
 * dialog. A crash on a worker thread also shows an on-screen error dialog. The next lock screen,
 * after "enter" is tapped, shows the saved report once and deletes the file, and a later lock
 * screen shows nothing new. The JVM's own handler is restored after each test.
 */
package com.dalvivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 未捕获异常 → 当前界面弹错 + 存 last_crash.txt；下一次锁屏显示一次后清除。 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After public void restoreHandler() { Thread.setDefaultUncaughtExceptionHandler(original); }

    @Test public void uncaughtCrashIsSavedThenShownOnceByNextLockScreen() throws Exception {
        TestHost.pastFirstRun();
        // 原来的默认处理器（系统里由它结束进程）：记下交到它手里的异常
        List<Throwable> handedOn = new ArrayList<>();
        // The recorder must be the default handler before onCreate runs, so that it is the handler
        // the guard wraps and receives every forwarded throwable.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        // 同一沙箱里前面的测试已装过（只装一次）：复位后由本测试的 App.onCreate 重新装上
        ReflectionHelpers.setStaticField(CrashGuard.class, "installed", false);
        ((App) app).onCreate();

        LockActivity first = Robolectric.buildActivity(LockActivity.class).setup().get();
        TestHost.idle();
        // 主线程自己崩了：弹窗画不出来，只存报告，再交给原处理器
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("主线程闪退"));
        TestHost.idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("主线程闪退", handedOn.get(0).getMessage());
        // The report opens with the exception's class name and message in the usual Throwable
        // string form.
        assertTrue(CrashGuard.readLastCrash(app).startsWith("java.lang.IllegalStateException: 主线程闪退"));

        Thread worker = new Thread(() -> { throw new IllegalStateException("测试闪退"); });
        worker.start();
        worker.join();   // 默认处理器：存报告、向当前界面投递弹窗、等 2.5 s，再交给原处理器
        TestHost.idle();
        AlertDialog onScreen = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(onScreen.isShowing());
        assertEquals("应用遇到问题", shadowOf(onScreen).getTitle().toString());
        File saved = new File(app.getFilesDir(), "last_crash.txt");
        assertTrue(saved.exists());
        // Index 1, because the main-thread crash was handed on first.
        assertEquals("测试闪退", handedOn.get(1).getMessage());
        // The first lock screen is finished so the reports below come from freshly built lock
        // screens.
        first.finish();

        AlertDialog report = enterNextLockScreen();
        assertTrue(report.isShowing());
        assertEquals("上次运行出错了", shadowOf(report).getTitle().toString());
        String msg = shadowOf(report).getMessage().toString();
        // The report must hold the exception line, then a device section, then a call-site section
        // whose first frame is in this test class, and it must end with a fixed request for a
        // screenshot.
        assertTrue(msg, msg.startsWith("java.lang.IllegalStateException: 测试闪退\n\n设备：")
                && msg.contains("调用位置：\n  com.dalvivex.app.CrashReportTest")
                && msg.endsWith("请把以上信息截图反馈，便于定位问题。"));
        assertFalse(saved.exists());
        report.dismiss();

        enterNextLockScreen();
        // The same dialog means no second report was built once the file was gone.
        assertSame(report, ShadowAlertDialog.getLatestAlertDialog());   // 不再弹第二次
    }

    /** 新开锁屏，在封面上点「进入应用」，返回此后最新的 AlertDialog。 */
    private static AlertDialog enterNextLockScreen() {
        // The controller is not kept; the new lock screen shows its cover dialog, which is found
        // as the latest dialog.
        Robolectric.buildActivity(LockActivity.class).setup();
        TestHost.idle();
        Dialog cover = ShadowDialog.getLatestDialog();
        TestHost.find(cover.getWindow().getDecorView(), "进入应用").performClick();
        TestHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
