/*
 * Drives ActivateActivity and the distributor channel through Robolectric, moving the app's clock
 * forward by idling the main looper. The helpers fill the code field and press activate, open the
 * distributor entry, type into the latest dialog, simulate the paste menu item, and read back
 * toasts, error text and the next started activity. The tests cover activating perpetual, timed
 * and duration codes, counting refused codes and the 60-second lock, input formatting, and the two
 * distributor paths with their different lock lengths. Each test generates its own codes through
 * SafeCode.
 */
package com.dalvivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** 激活页（锁屏「激活应用」进入）与分发者通道：分发者用本应用生成器做的码、错码与锁定、粘贴与格式化。 */
@RunWith(RobolectricTestRunner.class)
// 应用代码读的 System.currentTimeMillis 由此走 Robolectric 的时钟，锁定时长可快进
@Config(instrumentedPackages = "com.dalvivex.app")
public class ActivationTest {

    /**
     * One day in milliseconds, used to build expiry dates and tolerance windows.
     */
    private static final long DAY = 86_400_000L;
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Robolectric 的时钟从 1970 年起步：拨到今天，码里的日期才有意义 */
    @Before public void today() { SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Advancing the looper by ms also advances the instrumented clock, which is how the lock
     * countdowns are run without real waiting.
     */
    private static void pass(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /**
     * Reads the same clock the instrumented app code reads, so the expected expiry values line up
     * with what the activity computes.
     */
    private static long now() { return ShadowSystem.currentTimeMillis(); }
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }
    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static ActivateActivity open(Intent it) {
        return Robolectric.buildActivity(ActivateActivity.class, it).setup().get();
    }

    /** 输入框里填码、点「激活」，返回页面上的错误提示 */
    private static String activate(Activity a, String code) {
        ((EditText) a.findViewById(R.id.etActivateCode)).setText(code);
        a.findViewById(R.id.btnActivate).performClick();
        idle();
        // Returns the inline error text, which the tests compare against exact messages.
        return text(a, R.id.tvActivateErr);
    }

    /** 激活页底部「我是分发者」 */
    private static void owner(Activity a) { a.findViewById(R.id.btnOwnerEntry).performClick(); idle(); }

    /** 在最新弹出的通道对话框里输入并点确认 */
    private static AlertDialog enter(String s) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(s);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    /** 长按输入框 → 菜单里点「粘贴」（激活页自定义的插入菜单） */
    private static void paste(EditText et) {
        // A do-nothing ActionMode is enough here because the callback only receives the paste menu
        // item, so the activity's own paste handling runs without a real long-press.
        et.getCustomInsertionActionModeCallback().onActionItemClicked(new ActionMode() {
            public void setTitle(CharSequence t) {} public void setTitle(int r) {}
            public void setSubtitle(CharSequence t) {} public void setSubtitle(int r) {}
            public void setCustomView(View v) {} public void invalidate() {} public void finish() {}
            public Menu getMenu() { return null; } public MenuInflater getMenuInflater() { return null; }
            public CharSequence getTitle() { return null; } public CharSequence getSubtitle() { return null; }
            public View getCustomView() { return null; }
        }, new RoboMenuItem(android.R.id.paste));
    }

    private static void clip(String s) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("", s));
    }

    private static String title() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String started(Activity a) {
        Intent it = shadowOf(a).getNextStartedActivity();
        // Returns null when nothing was started, which the tests use to show that a page simply
        // closed.
        return it == null ? null : it.getComponent().getClassName();
    }

    @Test
    public void generatedCodesActivateWithTheirExpiry() {
        // 分发者在生成页设好试用上限后按方案生成（生成页即这样调用），码里带着上限
        SafeCode.setTrialLimit(ctx, 7);
        String perpetual = SafeCode.generateWithTrial(ctx, SafeCode.Plan.PERPETUAL);
        String halfYear = SafeCode.generateWithTrial(ctx, SafeCode.Plan.HALF_YEAR);
        SafeCode.setTrialLimit(ctx, 0);

        // 锁屏的「激活应用」→ 激活页 → 永久码，激活后回锁屏并清栈
        TestHost.installSignature();
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        lock.findViewById(R.id.btnTrialActivate).performClick();
        Intent it = shadowOf(lock).getNextStartedActivity();
        assertEquals(ActivateActivity.class.getName(), it.getComponent().getClassName());
        ActivateActivity a = open(it);
        activate(a, perpetual);
        assertEquals("激活成功 · 永久有效", toast());
        assertEquals(0L, SafeCode.activatedExpiry(ctx));
        assertEquals(7, SafeCode.getTrialLimit(ctx));
        assertEquals(7, SafeCode.getScanTrialLimit(ctx));
        it = shadowOf(a).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), it.getComponent().getClassName());
        // CLEAR_TASK shows that returning to the lock screen starts a fresh task instead of
        // stacking on the activation page.
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());

        // 限时码：有效到码内到期日当天结束；stay_here 时只关本页
        long until = now() + 10 * DAY;
        a = open(new Intent(ctx, ActivateActivity.class).putExtra(ActivateActivity.EXTRA_STAY_HERE, true));
        activate(a, SafeCode.generateTimed(until));
        long exp = SafeCode.activatedExpiry(ctx);
        // The expiry falls within the day of until: at or after it, and less than 24 hours later.
        assertTrue(exp >= until && exp < until + DAY);
        assertEquals("激活成功 · 有效期至 " + SafeCode.fmtExpiry(exp), toast());
        assertNull(started(a));
        assertTrue(a.isFinishing());

        // 时长码：从激活这天起算 183 天
        long at = now();
        a = open(new Intent(ctx, ActivateActivity.class));
        activate(a, halfYear);
        exp = SafeCode.activatedExpiry(ctx);
        // The window is 183 to 184 days after activation, widened by one hour on each side.
        assertTrue(exp >= at + 183 * DAY - 3_600_000L && exp < at + 184 * DAY + 3_600_000L);
        assertEquals("激活成功 · 授权 183 天，有效期至 " + SafeCode.fmtExpiry(exp), toast());
        assertEquals(LockActivity.class.getName(), started(a));
    }

    @Test
    public void refusedCodesCountAndLockForAMinute() {
        ActivateActivity a = open(new Intent(ctx, ActivateActivity.class));
        // 已过期的限时码：说明到期，不计错
        String expired = SafeCode.generateTimed(now() - 2 * DAY);
        String err = activate(a, expired);
        assertTrue(err, err.startsWith("本激活码已于 " + SafeCode.fmtExpiry(SafeCode.expiryOf(expired)) + " 到期。"));
        // 分发者通道的口令粘贴到这里：只提示去底部入口，不计错
        clip("owner passphrase");
        paste(a.findViewById(R.id.etActivateCode));
        a.findViewById(R.id.btnActivate).performClick();
        assertTrue(text(a, R.id.tvActivateErr).startsWith("这是初始口令，不是授权码。"));
        assertFalse(SafeCode.isActivated(ctx));

        // 输错一位的码：第 1 次错就剩 4 次（前两次都没算）
        String good = SafeCode.generateWithTrial(ctx, SafeCode.Plan.PERPETUAL);
        char last = good.charAt(good.length() - 1);
        // Swapping the last character for 'A' or 'B', whichever differs, makes a code that is
        // wrong in exactly one position.
        String typo = good.substring(0, good.length() - 1) + (last == 'A' ? 'B' : 'A');
        // Because the expired code and the pasted passphrase did not count, the first typo reports
        // 4 left, so five typos in all trigger the lock.
        for (int left = 4; left >= 1; left--) {
            assertEquals("激活码无效（还剩 " + left + " 次尝试，用完锁定 60 秒）", activate(a, typo));
        }
        assertEquals("尝试次数过多，已锁定 60 秒", activate(a, typo));
        // 锁定中正确的码也不看；倒计时每半秒刷新
        assertTrue(activate(a, good).startsWith("尝试次数过多，请 "));
        // 10.5 seconds into the 60-second lock, the half-second refresh shows 50 seconds left.
        pass(10_500);
        assertEquals("锁定中，剩 50 秒", text(a, R.id.tvActivateErr));
        // After 10.5 + 49 = 59.5 seconds, half a second remains, which the message rounds up to 1
        // second; the correct code is still refused.
        pass(49_000);
        assertEquals("尝试次数过多，请 1 秒后再试", activate(a, good));
        assertFalse(SafeCode.isActivated(ctx));
        // The last 0.5 seconds bring the total to exactly 60: the error text is cleared, and the
        // correct code then activates.
        pass(500);
        assertEquals("", text(a, R.id.tvActivateErr));
        activate(a, good);
        assertTrue(SafeCode.isActivated(ctx));
    }

    @Test
    public void inputFormatsTypingAndPaste() {
        ActivateActivity a = open(new Intent(ctx, ActivateActivity.class));
        EditText et = a.findViewById(R.id.etActivateCode);
        // 逐字输入：小写转大写、按 4 位分组、正文最多 24 位
        for (char c : "qrv abcdefghjklmnpqrstuvwxyz2345".toCharArray()) et.append(String.valueOf(c));
        assertEquals("QRV-ABCD-EFGH-JKLM-NPQR-STUV-WXYZ", et.getText().toString());

        // 长按菜单「粘贴」：剪贴板空时提示，有码时写入并格式化，随即可激活
        clip(" ");
        paste(et);
        assertTrue(text(a, R.id.tvActivateErr).startsWith("剪贴板是空的"));
        // 聊天里复制来的码：小写、空格分隔
        String code = SafeCode.generateDuration(30);
        // Simulates a code copied from a chat: a leading space, lowercase letters, and spaces
        // instead of dashes.
        clip(" " + code.toLowerCase().replace('-', ' '));
        paste(et);
        String body = SafeCode.normalize(code).substring(3);
        // The regex puts a dash after every 4 characters except at the end, so "ABCDEFGH" becomes
        // "ABCD-EFGH".
        assertEquals("QRV-" + body.replaceAll("(.{4})(?!$)", "$1-"), et.getText().toString());
        a.findViewById(R.id.btnActivate).performClick();
        idle();
        assertTrue(toast(), toast().startsWith("激活成功 · 授权 30 天"));
    }

    @Test
    public void distributorChannelWithoutOwnerPassAsksForGenerationKey() {
        ActivateActivity a = open(new Intent(ctx, ActivateActivity.class));
        // With no owner password set, the entry asks for the generation key; three wrong keys
        // report 2 left, then 1, then the lock.
        for (int left = 2; left >= 0; left--) {
            owner(a);
            assertEquals("分发者通道 · 首次设置", title());
            enter("not-the-key");
            assertTrue(toast(), toast().startsWith(left > 0 ? "生成密钥不正确（还剩 " + left + " 次）" : "尝试次数过多，已锁定 "));
        }

        // 锁 5 分钟：4 分 59 秒时仍锁，满 5 分钟后重新有 3 次
        pass(299_000);
        owner(a);
        enter("not-the-key");
        assertTrue(toast(), toast().startsWith("尝试次数过多，已锁定 "));
        // One more second reaches 300 seconds and the counter starts over, so the first wrong key
        // again reports 2 left.
        pass(1_000);
        owner(a);
        enter("not-the-key");
        assertEquals("生成密钥不正确（还剩 2 次）", toast());
        assertNull(started(a));
        assertFalse(SafeCode.isActivated(ctx));
    }

    @Test
    public void distributorChannelWithOwnerPassLocksThenOpensAdmin() {
        assertTrue(SafeCode.setOwnerPass(ctx, "owner-pass-for-test"));
        ActivateActivity a = open(new Intent(ctx, ActivateActivity.class));
        // With an owner password set, five wrong entries are allowed: the first four report 4 down
        // to 1 left, and the fifth locks for 60 seconds.
        for (int left = 4; left >= 1; left--) {
            owner(a);
            assertEquals("分发者通道", title());
            enter("wrong-pass");
            assertEquals("密码不正确（还剩 " + left + " 次，用完锁定 60 秒）", toast());
        }
        owner(a);
        AlertDialog last = enter("wrong-pass");
        assertEquals("尝试次数过多，已锁定 60 秒", toast());

        // 锁定中点入口只提示、不弹密码框
        pass(59_000);
        owner(a);
        assertTrue(toast(), toast().startsWith("尝试次数过多，已锁定 "));
        // No new dialog appeared during the lock, so the latest dialog is still the one from the
        // last wrong entry.
        assertEquals(last, ShadowDialog.getLatestDialog());

        pass(1_000);
        owner(a);
        enter("owner-pass-for-test");
        assertEquals("作者通道：已进入", toast());
        assertEquals(SafeCodeAdminActivity.class.getName(), started(a));
        // The right password marks the app as activated with the code "OWNER" and opens the
        // generation page.
        assertEquals("OWNER", SafeCode.activatedCode(ctx));
    }
}
