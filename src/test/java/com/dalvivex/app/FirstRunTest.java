/*
 * Drives the first launch of LockActivity with a test signature installed and no guide state left.
 * The launch runs through a non-cancelable guide, an optional stacked features page and a
 * disclaimer. It then starts PhoneCheckActivity for a result and finally shows the cover dialog,
 * while a second launch goes straight to the cover. Other tests cover switching the guide to
 * English, declining the disclaimer and the SIM wording of the phone check. Launched controllers
 * are collected and destroyed after each test. idle advances the main looper by four seconds of
 * virtual time so that delayed posts also run.
 */
package com.dalvivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** 首次启动：说明书 → 免责声明 → 手机检测 → 封面；第二次直接封面。 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Each test starts signed and with the guide flags cleared, so it always sees a first launch.
     */
    @Before public void signed() { TestHost.installSignature(); TestHost.noGuideLeft(); }

    @After public void close() { for (ActivityController<?> c : started) c.destroy(); }

    @Test public void firstLaunchRunsGuideDisclaimerPhoneCheckThenCover() {
        LockActivity lock = launch();
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        // Not cancelable means back or an outside tap cannot skip the guide on first launch.
        assertTrue(guide.isShowing() && !((ShadowDialog) shadowOf(guide)).isCancelable());
        assertNotNull(find(guide, GuideContent.intro()));

        // 「功能说明」叠一页防护功能，说明书留着
        guide.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The features page opens on top of the guide; closing it must leave the guide showing and
        // not mark it read.
        AlertDialog prot = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(find(prot, "一、防护功能（共 18 项）"));
        prot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(guide.isShowing() && GuideDialog.isShowing());
        assertFalse(GuideDialog.hasRead(app));

        // Only the guide's positive button marks it read. It opens the disclaimer, and no activity
        // starts until the disclaimer is accepted.
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(GuideDialog.hasRead(app));
        AlertDialog disc = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(find(disc, GuideContent.disclaimerFooter()));
        assertNull(shadowOf(lock).getNextStartedActivityForResult());
        disc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(GuideDialog.hasReadDisclaimer(app) && !GuideDialog.isShowing());

        ShadowActivity.IntentForResult next = shadowOf(lock).getNextStartedActivityForResult();
        assertEquals(PhoneCheckActivity.class.getName(), next.intent.getComponent().getClassName());
        // Built from the started intent so the phone check sees whatever that intent carries.
        PhoneCheckActivity pc = Robolectric.buildActivity(PhoneCheckActivity.class, next.intent).setup().get();
        find(pc.getWindow().getDecorView(), "我知道了，继续").performClick();
        assertTrue(pc.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pc).getResultCode());
        // The shadow does not deliver the result by itself; feeding RESULT_OK back to the lock
        // screen is what moves it on to the cover.
        shadowOf(lock).receiveResult(next.intent, Activity.RESULT_OK, null);
        idle();
        assertCover();

        // 第二次启动：不再有引导、不再检测，直接封面
        LockActivity again = launch();
        assertCover();
        // No activity for result on the second launch shows the phone check is remembered as done.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    /**
     * Tapping the language line replaces the guide with a new English dialog instead of changing
     * text in place.
     */
    @Test public void langLineTurnsGuideEnglish() {
        launch();
        AlertDialog zh = ShadowAlertDialog.getLatestAlertDialog();
        find(zh, "中文 / English").performClick();
        idle();
        AlertDialog en = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(en != zh && en.isShowing() && !zh.isShowing());
        assertNotNull(find(en, "Below are the [Instructions]"));
        assertNull(find(en, "下面依次是"));
        assertFalse(GuideDialog.hasRead(app));   // 换语言不算读过
    }

    /**
     * The guide is accepted with its positive button, then the disclaimer's negative button
     * finishes the lock screen without recording consent.
     */
    @Test public void disagreeLeavesApp() {
        LockActivity lock = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(lock.isFinishing());
        assertFalse(GuideDialog.hasReadDisclaimer(app));
    }

    @Test public void phoneCheckTellsSimFromNone() {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        ActivityController<PhoneCheckActivity> c = Robolectric.buildActivity(PhoneCheckActivity.class).setup();
        assertNotNull(find(c.get().getWindow().getDecorView(), "检测到这台手机插着 SIM 卡"));
        c.get().onBackPressed();   // 不确认就返回：什么都不记
        // The flag is read straight from the preference file and key the phone check writes to.
        assertFalse(app.getSharedPreferences("dalvivex_lock", 0).getBoolean("phonecheck_done", false));

        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // A fresh activity is set up after the SIM state change, and only the new one's text is
        // checked.
        View v = Robolectric.buildActivity(PhoneCheckActivity.class).setup().get().getWindow().getDecorView();
        assertNotNull(find(v, "这台手机没有插 SIM 卡"));
        assertNull(find(v, "检测到这台手机插着 SIM 卡"));
    }

    private LockActivity launch() {
        ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class).setup();
        started.add(c);
        idle();
        return c.get();
    }

    private static void idle() {
        // Four seconds of virtual time lets delayed posts run too, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** 最新弹窗是封面（不是说明书/免责声明的 AlertDialog）。 */
    private static void assertCover() {
        // The cover is a plain Dialog, so instanceof tells it apart from the guide and disclaimer
        // AlertDialogs.
        Dialog d = ShadowDialog.getLatestDialog();
        assertFalse(d instanceof AlertDialog);
        assertTrue(d.isShowing());
        assertNotNull(find(d, "进入应用"));
    }

    private static TextView find(Dialog d, String start) {
        return find(d.getWindow().getDecorView(), start);
    }

    /** 视图树里第一个以 start 开头的 TextView。 */
    private static TextView find(View v, String start) {
        // Depth-first: a view is checked before its children, so the first prefix match in tree
        // order is returned, and null if none matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), start);
                if (t != null) return t;
            }
        }
        return null;
    }
}
