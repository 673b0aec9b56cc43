/*
 * Launches LockActivity through the launcher intent under Robolectric and checks its signature,
 * root and screen-reader checks at startup. Each test first arranges host state through TestHost,
 * Build.TAGS, the shadow package manager, secure settings or the device policy shadow. It then
 * launches the lock screen and finds the resulting warning dialog by its translated title. Finally
 * it refreshes SecurityReport and, for screen readers, calls SafeCopyGate.detect, asserting they
 * record the same findings. setUp and tearDown reset LockActivity's static flag and restore
 * Build.TAGS, so state does not leak between tests.
 */
package com.dalvivex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** 启动经过安装包签名、Root、屏幕读取三道关；报告与复制闸门看到同样的结果。 */
@RunWith(RobolectricTestRunner.class)
public class IntegrityGuardTest {

    /**
     * Dialog titles as translation keys; dialog() passes them through I18n.t, so the lookup
     * matches in either language.
     */
    private static final String TAMPER = "安全警告：安装包已被篡改";
    private static final String ROOT = "安全提醒：设备疑似已获取最高权限";
    private static final String READER = "安全拦截：有应用正在读取屏幕";

    private Application app;
    private String savedTags;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        savedTags = Build.TAGS;
        // A static field outlives any one activity instance; resetting it to false keeps a value
        // set in an earlier test from carrying over.
        ReflectionHelpers.setStaticField(LockActivity.class, "screenReaderAckThisRun", false);
    }

    @After public void tearDown() {
        // One test overwrites this static field by reflection; restoring it keeps test-keys out of
        // later tests.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", savedTags);
    }

    /** 按启动器的方式打开锁屏（先关掉上一次留下的弹框） */
    private LockActivity launch() {
        // Shown dialogs accumulate across launches within a test, so earlier ones are dismissed to
        // keep dialog() from matching a previous launch's warning.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the launcher entry resolves to LockActivity, so the checks run on the real
        // start path.
        assertEquals(LockActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(LockActivity.class, i).setup().get();
    }

    /** 正在显示、标题为 title 的系统弹框；没有则 null */
    private static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && I18n.t(title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * Builds a package record for the shadow package manager. nonLocalizedLabel gives the name
     * shown in warnings, and FLAG_SYSTEM marks system apps, which the screen-reader test expects
     * to be left out.
     */
    private static PackageInfo pkg(String name, String label, boolean system) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = name;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = name;
        pi.applicationInfo.nonLocalizedLabel = label;
        if (system) pi.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        return pi;
    }

    @Test public void signatureGate_blocksWithoutProjectCertificate() {
        // The clone leaves the shared project certificate intact; flipping the low bit of the
        // fifth byte from the end yields a certificate that differs by one bit.
        byte[] foreign = TestHost.projectCert().clone();
        foreign[foreign.length - 5] ^= 1;
        // Both a missing signature (null) and a wrong one must show the tamper dialog, hide the
        // unlock button and set the hint.
        for (byte[] cert : new byte[][] {null, foreign}) {
            TestHost.installSignature(cert);
            LockActivity a = launch();
            assertNotNull(dialog(TAMPER));
            assertEquals(View.GONE, a.findViewById(R.id.btnUnlock).getVisibility());
            assertEquals(I18n.t("安装包校验未通过"),
                    ((TextView) a.findViewById(R.id.tvLockHint)).getText().toString());
            assertNull(dialog(ROOT));   // 签名不过时后面的检查都不跑
        }
        // refresh recomputes and stores the report, and load reads it back; the report must also
        // show the signature as failed.
        SecurityReport.refresh(app);
        assertFalse(SecurityReport.load(app).sigOk);

        // Reinstalls the project's own signature, after which none of the three warnings may
        // appear.
        TestHost.installSignature();
        LockActivity a = launch();
        assertNull(dialog(TAMPER));
        assertNull(dialog(ROOT));
        assertNull(dialog(READER));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnUnlock).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());   // 首次运行：接着弹出使用指南
        SecurityReport.refresh(app);
        SecurityReport.Snapshot s = SecurityReport.load(app);
        // A matching signature gives a report that is present, signature OK, no root and no
        // threats.
        assertTrue(s.has && s.sigOk && !s.root && s.threatCount == 0);
    }

    @Test public void rootSigns_warnOnLockScreenAndInReport() {
        TestHost.installSignature();
        // test-keys sits inside a comma-separated list next to release-keys rather than being the
        // whole value.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        // A non-system package with a root manager's package name; it must show up in both the
        // dialog message and rootRaw.
        shadowOf(app.getPackageManager()).installPackage(pkg("com.topjohnwu.magisk", "Magisk", false));

        LockActivity a = launch();
        AlertDialog d = dialog(ROOT);
        assertNotNull(d);
        String msg = String.valueOf(shadowOf(d).getMessage());
        assertTrue(msg, msg.contains(I18n.t("系统使用测试密钥签名（test-keys）")));
        assertTrue(msg, msg.contains(I18n.t("已安装 Root 管理工具：") + "com.topjohnwu.magisk"));
        // 只是告警：继续往下走，解锁按钮还在
        assertNull(dialog(TAMPER));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnUnlock).getVisibility());

        SecurityReport.refresh(app);
        SecurityReport.Snapshot s = SecurityReport.load(app);
        assertTrue(s.root && s.sigOk);
        // rootRaw holds the findings with a kind prefix, tags first and then packages.
        assertArrayEquals(new String[] {"tags:test-keys", "pkg:com.topjohnwu.magisk"}, s.rootRaw);
    }

    @Test public void screenReaders_blockLockScreen_openSettings_andFeedGateAndReport() {
        TestHost.installSignature();
        // Three packages: a non-system reader and a device-admin app that must be reported, and a
        // system accessibility service that must not.
        shadowOf(app.getPackageManager()).installPackage(pkg("com.evil.reader", "读屏助手", false));
        shadowOf(app.getPackageManager()).installPackage(pkg("com.evil.admin", "管家", false));
        shadowOf(app.getPackageManager()).installPackage(pkg("com.vendor.talk", "系统读屏", true));
        // Colon-separated enabled services in package/class form: the third-party reader, the
        // system service, the app itself and an uninstalled package. Per the asserts, the app's
        // own entry and the system one are ignored, and the uninstalled one is listed by package
        // name.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.evil.reader/.ReadService:com.vendor.talk/.Talk:"
                + app.getPackageName() + "/.Self:com.unseen.spy/.S");
        // Makes the admin package an active device administrator, so it is listed with the
        // device-manager kind.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName("com.evil.admin", "com.evil.admin.Admin"));

        LockActivity a = launch();
        AlertDialog d = dialog(READER);
        assertNotNull(d);
        // The reader dialog uses a custom view whose first child holds the list, one line per
        // threat: a middle dot, a label or package name, and the kind in parentheses.
        String body = ((TextView) ((LinearLayout) shadowOf(d).getView()).getChildAt(0)).getText().toString();
        assertTrue(body, body.contains("· 读屏助手（" + I18n.t("无障碍服务") + "）"));
        assertTrue(body, body.contains("· com.unseen.spy（" + I18n.t("无障碍服务") + "）")); // 看不到的包按包名列出
        assertTrue(body, body.contains("· 管家（" + I18n.t("设备管理器") + "）"));
        assertFalse(body, body.contains("系统读屏"));
        // Only the reader dialog is shown: the lock screen stops here instead of going on to the
        // usage guide.
        assertEquals(1, ShadowDialog.getShownDialogs().size());   // 被拦住，不往下走

        // 【去关闭它】打开系统无障碍页，弹框留着
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button starts the accessibility settings page and leaves the dialog open, so the
        // check cannot be dismissed by pressing it.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(d.isShowing());
        // 系统没有无障碍页时退到设置首页
        shadowOf(app).checkActivities(true);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "com.android.settings.Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), ri);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // Expected order: accessibility services in settings order, then device admins.
        String[] pkgs = {"com.evil.reader", "com.unseen.spy", "com.evil.admin"};
        SafeCopyGate.Verdict v = SafeCopyGate.detect(app);
        // With these threats the copy gate reports RED, and its threat list matches the lock
        // screen's in order.
        assertEquals(SafeCopyGate.RED, v.level);
        String[] seen = new String[v.threats.size()];
        for (int i = 0; i < seen.length; i++) seen[i] = v.threats.get(i).pkg;
        assertArrayEquals(pkgs, seen);
        assertTrue(v.detail, v.detail.contains("读屏助手"));

        SecurityReport.refresh(app);
        SecurityReport.Snapshot s = SecurityReport.load(app);
        assertEquals(3, s.threatCount);
        assertArrayEquals(pkgs, s.threatPkg);
        // Kind codes line up index by index with threatPkg: acc for accessibility services, adm
        // for device admins.
        assertEquals(Arrays.asList("acc", "acc", "adm"), Arrays.asList(s.threatKind));
    }
}
