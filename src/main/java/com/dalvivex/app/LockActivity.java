/*
 * Gates entry to the app behind a chain of checks and then asks the user to authenticate before
 * handing off to MainActivity. onCreate runs the signature check (which blocks on failure), a root
 * warning that does not block, and a screen-reader scan that can hold the flow until the user
 * acknowledges it. proceedAfterGates then runs guide, disclaimer, phone check (a separate activity
 * whose result returns through onActivityResult), the cover dialog and finally
 * continueUnlockSetup, which wires the buttons and builds the BiometricPrompt. Automatic prompting
 * is coordinated by the pendingAutoAuth, hasAutoAuthFired and authenticating flags plus an
 * autoAuthTask posted on btnUnlock and triggered by window focus. On success MainActivity starts
 * in a cleared task, optionally with EXTRA_OPEN_PLAY.
 */
package com.dalvivex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.Executor;

/**
 * 解锁页：完成安装包 / Root / 屏幕读取检查、使用指南与免责声明、手机号检测和封面后，
 * 再进行身份验证。
 */
public class LockActivity extends AppCompatActivity {

    /** 验证通过后要求 MainActivity 直接进入播放页 */
    public static final String EXTRA_OPEN_PLAY = "open_play";

    /**
     * Request code for PhoneCheckActivity; onActivityResult matches it first and resumes the flow
     * at initAfterSecurityGates.
     */
    private static final int REQ_PHONE_CHECK = 1010;

    /**
     * Built in setupBiometric; promptInfo stays null when no authenticator qualifies or build()
     * throws, and startAuth, startAuthByUser and onNewIntent test for that null.
     */
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;

    private TextView tvStatus;
    private TextView tvHint;
    private MaterialButton btnUnlock;
    private MaterialButton btnAdminLogin;   // 仅以 OWNER 激活时由 refreshActivationEntries() 显示
    private MaterialButton btnTrialActivate;      // 未激活时显示"激活应用"; 激活后隐藏
    /**
     * True from the authenticate() call until the success or error callback;
     * onAuthenticationFailed leaves it set because the prompt stays open for another try, and both
     * start paths use it to avoid a second prompt.
     */
    private boolean authenticating = false;
    /**
     * Set once per instance by initAfterSecurityGates, so the cover is shown at most once; later
     * calls skip straight to continueUnlockSetup.
     */
    private boolean coverShown = false;
    /**
     * Set only by the cover's play-after-unlock callback and read in onUnlocked to add
     * EXTRA_OPEN_PLAY.
     */
    private boolean pendingPlayAfterUnlock = false;
    /**
     * Cover callbacks, the cover error path and onNewIntent can all reach continueUnlockSetup, so
     * this flag makes its listener wiring and biometric setup happen once.
     */
    private boolean unlockSetupDone = false;

    /**
     * Runs before onCreate, so every resource lookup in this activity goes through the wrapped
     * locale context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Activity 级多语言挂载
        super.attachBaseContext(I18n.wrap(base));
    }

    /**
     * 用户确认屏幕读取类应用安全后置 true，本进程内不再拦截。
     * 关 App 再开才重新检查。
     */
    private static boolean screenReaderAckThisRun = false;

    /** startAuth 的等待任务 —— 可被用户手动触发取消，避免双重 authenticate */
    private Runnable autoAuthTask = null;
    /** 一次性标记：自动或手动启动过验证后置 true，封死后续二次触发路径 */
    private boolean hasAutoAuthFired = false;
    /** 等待窗口获焦后自动发起验证；在 onWindowFocusChanged 里调度 */
    private boolean pendingAutoAuth = false;

    /**
     * Order matters here: the theme is applied before super, views before anything that paints or
     * translates them, and the three gates run in sequence. A tampered signature returns early so
     * nothing else runs. A blocking screen-reader dialog also returns early and passes
     * proceedAfterGates as the continuation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 应用用户在设置里选的配色主题（必须在 super 之前）
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        // 锁屏里禁止录屏/截屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Must precede I18n.applyToActivity and ThemeManager.applyCustomIfActive, which act on the
        // inflated views.
        setContentView(R.layout.activity_lock);
        // 把静态布局文本替换成当前语言
        I18n.applyToActivity(this);
        // 进入锁屏时清掉管理页生成密钥的会话状态
        SafeCodeAdminActivity.clearGenKeySession();

        // 应用用户自定义配色(如已选)，必须在 setContentView 之后，才能着色到控件
        ThemeManager.applyCustomIfActive(this);

        // 防点击劫持：窗口被其他窗口遮挡时，丢弃所有触摸事件。
        // FLAG_SECURE 只挡截屏录屏，不挡这种覆盖层诱导误触 —— 两条路独立。
        getWindow().getDecorView().setFilterTouchesWhenObscured(true);

        // 崩溃守护：声明当前页面
        CrashGuard.track(this);

        // These views are used by every later step; tvHint and btnUnlock are dereferenced without
        // null checks in blockForTamperedApk and setupBiometric, so the layout must provide them.
        tvStatus = findViewById(R.id.tvLockStatus);
        tvHint   = findViewById(R.id.tvLockHint);
        btnUnlock = findViewById(R.id.btnUnlock);

        // 显示版本名 + 版本码
        TextView tvLockVersion = findViewById(R.id.tvLockVersion);
        // Builds the title from name and code, dropping a part that is missing. Example:
        // versionName "1.2" and versionCode 7 give the translated name plus " v1.2（7）". If lookup
        // fails, only the name is shown.
        if (tvLockVersion != null) {
            String vName = "";
            long vCode = 0;
            try {
                android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                vName = pi.versionName == null ? "" : pi.versionName;
                // Reads the int versionCode field and widens it into the long.
                vCode = pi.versionCode;
            } catch (Exception ignored) {}
            tvLockVersion.setText(I18n.t("密盾")
                + (vName.isEmpty() ? "" : " v" + vName)
                + (vCode > 0 ? "（" + vCode + "）" : ""));
        }

        // 激活页入口 —— 未激活显示"激活应用"; 激活后隐藏
        btnTrialActivate = findViewById(R.id.btnTrialActivate);
        if (btnTrialActivate != null) {
            btnTrialActivate.setOnClickListener(v -> startActivity(
                    new Intent(this, ActivateActivity.class)));
        }

        btnAdminLogin = findViewById(R.id.btnAdminLogin);
        // Runs before the gates so the entry buttons reflect the stored activation state
        // immediately; onResume repeats it after returning from ActivateActivity.
        refreshActivationEntries();

        // The signature check comes first, so a failure stops the root warning, the screen-reader
        // scan and the whole guide chain.
        if (!IntegrityGuard.isSignatureValid(this)) {
            // APK 被重签 —— 提示后直接拒绝运行
            blockForTamperedApk();
            return;
        }
        // The root dialog does not block: show() returns at once, so the screen-reader check below
        // runs straight away and its dialog can appear while the root warning is still open.
        checkRootAndWarnIfNeeded();                        // 先于屏幕读取检测执行

        // 屏幕读取类应用运行中 → 阻塞流程，弹框强制要求用户处理
        // 用户点"我确认这些应用是安全的，仍要继续"后跳到 proceedAfterGates 继续走正常流程
        if (blockForScreenReaders(this::proceedAfterGates)) {
            return;
        }
        proceedAfterGates();
    }

    /** 按当前激活状态刷新两个入口按钮 —— 激活后自动隐藏；后门只对 OWNER 可见 */
    private void refreshActivationEntries() {
        // Derived from SafeCode on every call. The admin button appears only when activatedCode
        // equals the literal OWNER; the literal-first equals also handles a null code.
        boolean activated = SafeCode.isActivated(this);
        if (btnTrialActivate != null) {
            btnTrialActivate.setVisibility(activated ? View.GONE : View.VISIBLE);
        }
        if (btnAdminLogin != null) {
            btnAdminLogin.setVisibility(
                    "OWNER".equals(SafeCode.activatedCode(this)) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 全部守护通过后，按使用指南 → 免责声明 → 手机号检测 的顺序走引导流程。
     * 两份说明都已确认过，就直接进 initAfterSecurityGates（封面 → 解锁初始化）。
     */
    private void proceedAfterGates() {
        // When both documents are confirmed, the cover path is taken directly and
        // proceedPhoneCheck is not consulted; the phone check is reached only through the guide
        // and disclaimer chain.
        if (GuideDialog.hasRead(this) && GuideDialog.hasReadDisclaimer(this)) {
            // 前两份都确认过的旧用户，也要过一次封面
            initAfterSecurityGates();
            return;
        }
        proceedUsageGuide();
    }

    /** 使用指南 —— 首次强制，已阅读则直接进免责声明 */
    private void proceedUsageGuide() {
        // 已有弹窗在显示时不重复弹出
        if (GuideDialog.isShowing()) return;
        if (GuideDialog.hasRead(this)) {
            proceedDisclaimer();
            return;
        }
        // The last argument is the continuation, so the disclaimer step starts only after the
        // guide dialog completes.
        GuideDialog.show(this, true, null, this::proceedDisclaimer);
    }

    /** 免责声明 —— 首次强制，已确认则直接进手机号检测 */
    private void proceedDisclaimer() {
        // The isShowing guard stops a second dialog when the chain is re-entered, for example from
        // onNewIntent; the already-visible dialog's own callback continues the chain.
        if (GuideDialog.isShowing()) return;
        if (GuideDialog.hasReadDisclaimer(this)) {
            proceedPhoneCheck();
            return;
        }
        GuideDialog.showDisclaimer(this, null, this::proceedPhoneCheck);
    }

    /** 手机号检测 —— 首次强制，已通过则直接进入后续流程 */
    private void proceedPhoneCheck() {
        if (GuideDialog.isShowing()) return;
        // This class only reads the phonecheck_done flag from this preferences file; a missing key
        // counts as not done.
        android.content.SharedPreferences sp =
                getSharedPreferences("dalvivex_lock", MODE_PRIVATE);
        if (sp.getBoolean("phonecheck_done", false)) {
            initAfterSecurityGates();
            return;
        }
        // The result is handled in onActivityResult under REQ_PHONE_CHECK.
        startActivityForResult(new Intent(this, PhoneCheckActivity.class), REQ_PHONE_CHECK);
    }

    /**
     * 全部守护通过后：首次先等引导弹窗全部关闭再显示封面，
     * 之后再调用时直接 continueUnlockSetup。
     */
    private void initAfterSecurityGates() {
        // Reached from delayed and dialog callbacks, so it must not act on an activity that is
        // going away.
        if (isFinishing() || isDestroyed()) return;
        if (!coverShown) {
            // The flag is set before the asynchronous wait starts, so repeated calls cannot begin
            // a second polling chain.
            coverShown = true;
            // 引导弹窗可能还在异步关闭中
            waitGuideGoneThenCover(0);
            return;
        }
        continueUnlockSetup();
    }

    /** 轮询 GuideDialog.isShowing，真实消失后才显示封面，避免弹窗重叠 */
    private void waitGuideGoneThenCover(int attempt) {
        // Polls on the main looper. attempt runs from 0 to 60, giving up to 61 reschedules 50ms
        // apart, about 3s. If isShowing throws, it counts as not busy. Example: a guide that
        // disappears at 120ms is seen as gone at attempt 3, about 150ms, and the cover follows
        // about 80ms later.
        if (isFinishing() || isDestroyed()) return;
        boolean busy;
        try { busy = GuideDialog.isShowing(); }
        catch (Throwable t) { busy = false; }
        if (busy && attempt <= 60) {
            // 每 50ms 查一次，最多约 3s
            new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(() -> waitGuideGoneThenCover(attempt + 1), 50);
            return;
        }
        // 已关闭或已超时，再延迟 80ms 出封面
        new android.os.Handler(android.os.Looper.getMainLooper())
            .postDelayed(this::showCoverBeforeUnlock, 80);
    }


    /**
     * 解锁前先显示封面屏，用户在封面上选择后再进入解锁初始化。
     */
    private void showCoverBeforeUnlock() {
        // 任何异常都兜住，避免封面出错把整个解锁流断掉
        try {
            // Takes three callbacks: continue normally, continue and open the play page after
            // unlock, or pick a new cover image. The pick path always comes back here.
            CoverDialog.show(this,
                // 继续正常解锁流程
                this::continueUnlockSetup,
                // 解锁成功后直接进入播放页
                () -> { pendingPlayAfterUnlock = true; continueUnlockSetup(); },
                // 更换封面图
                this::askCoverSource);
        } catch (Throwable t) {
            // On a cover failure the unlock still proceeds, just without the cover.
            CrashGuard.note("LockActivity.showCoverBeforeUnlock", t);
            continueUnlockSetup();
        }
    }

    /** 实际的解锁初始化，被 initAfterSecurityGates / 封面回调调用 */
    private void continueUnlockSetup() {
        if (isFinishing() || isDestroyed()) return;
        if (unlockSetupDone) return;   // 防重入
        // The flag is set before any work, so an exception later in this method still prevents a
        // second run.
        unlockSetupDone = true;
        // 先绑定按钮点击 —— startAuthByUser 自己会判断 promptInfo 是否可用
        btnUnlock.setOnClickListener(v -> startAuthByUser());

        // 后门入口 —— 经 SafeCode.ownerChannel 校验后进入管理页
        if (btnAdminLogin != null) {
            // The admin page opens only through SafeCode.ownerChannel's callback.
            btnAdminLogin.setOnClickListener(v ->
                    SafeCode.ownerChannel(this, () ->
                    startActivity(new Intent(this, SafeCodeAdminActivity.class))));
        }

        // 主动退出（任务栈 + 进程一并结束）
        findViewById(R.id.btnLockExit).setOnClickListener(v -> {
            finishAffinity();
            // finishAffinity closes this task's activities, and System.exit then ends the process.
            System.exit(0);
        });

        // setupBiometric handles its own expected failures by disabling the button and returning;
        // this catch covers anything else it throws, such as from constructing BiometricPrompt.
        try {
            setupBiometric();
        } catch (Throwable t) {
            // 验证组件初始化失败：提示用户并禁用解锁按钮
            tvHint.setText(I18n.t("验证组件初始化失败"));
            showStatus(I18n.t("无法启用身份验证：") + t.getMessage() +
                I18n.t("\n\n请到「系统设置 → 安全」设置锁屏密码后重开本应用。"));
            btnUnlock.setEnabled(false);
        }

        // 进入锁屏时展示上一次有没有闪退过
        showLastCrashIfAny();
    }

    /**
     * 更换封面：从相册选一张、恢复默认图，或取消回到封面。
     */
    private void askCoverSource() {
        // Every choice leads back to the cover: cancel and restore-default reshow it directly, and
        // the gallery path reshows it from onActivityResult or startPickCover's catch.
        I18n.showDlg(new AlertDialog.Builder(this)
            .setTitle(I18n.t("换一张封面图"))
            .setMessage(I18n.t("选你自己相册里的一张照片当封面。\n")
                + I18n.t("太大的照片会自动压缩到合适大小再存 —— 不影响显示。")
                + (CoverDialog.hasCustomCover(this) ? I18n.t("\n\n（现在已经换过了）") : ""))
            .setNegativeButton(I18n.t("取消"), (d, w) -> showCoverBeforeUnlock())
            .setNeutralButton(I18n.t("用回默认图"), (d, w) -> {
                CoverDialog.clearCover(this);
                Toast.makeText(this, I18n.t("已恢复成默认封面"), Toast.LENGTH_SHORT).show();
                showCoverBeforeUnlock();
            })
            .setPositiveButton(I18n.t("从相册选一张"), (d, w) -> startPickCover()));
    }

    /**
     * Must differ from REQ_PHONE_CHECK, because onActivityResult routes on the request code alone.
     */
    private static final int REQ_COVER_PICK = 1009;

    private void startPickCover() {
        try {
            // GET_CONTENT with CATEGORY_OPENABLE asks for image content that can be opened as a
            // stream, which saveCoverFromUri later reads.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i, I18n.t("选一张封面图")), REQ_COVER_PICK);
        } catch (Throwable t) {
            // If no picker can be launched, the failure is logged and the cover is shown again so
            // the flow does not stall.
            CrashGuard.note("LockActivity.startPickCover", t);
            Toast.makeText(this, I18n.t("打不开相册"), Toast.LENGTH_SHORT).show();
            showCoverBeforeUnlock();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Phone-check results are routed first. Only cover-pick results continue below, and every
        // outcome, including cancel, a missing URI, success or an unreadable image, ends by
        // reshowing the cover.
        super.onActivityResult(requestCode, resultCode, data);
        // 手机号检测页返回 → 继续后续流程
        if (requestCode == REQ_PHONE_CHECK) {
            initAfterSecurityGates();
            return;
        }
        if (requestCode != REQ_COVER_PICK) return;
        if (resultCode != RESULT_OK || data == null) {
            showCoverBeforeUnlock();
            return;
        }
        android.net.Uri uri = data.getData();
        if (uri == null) {
            showCoverBeforeUnlock();
            return;
        }
        // 在子线程压缩 + 存，别卡 UI
        new Thread(() -> {
            boolean ok = CoverDialog.saveCoverFromUri(LockActivity.this, uri);
            runOnUiThread(() -> {
                Toast.makeText(LockActivity.this,
                    I18n.t(ok ? "封面已换好" : "这张图读不出来，换一张试试"),
                    Toast.LENGTH_SHORT).show();
                showCoverBeforeUnlock();
            });
        }).start();
    }

    /**
     * APK 签名校验失败 —— 安装包被重签。
     * 直接弹框拒绝启动，点按钮退出进程。
     */
    private void blockForTamperedApk() {
        // Disables and hides the unlock button, then shows a non-cancelable dialog whose only
        // action ends the process. If building the UI throws, the process exits immediately
        // instead of falling back into the normal flow.
        try {
            tvHint.setText(I18n.t("安装包校验未通过"));
            showStatus(I18n.t("本应用的安装包已被修改，出于安全考虑无法启动。"));
            btnUnlock.setEnabled(false);
            try {
                findViewById(R.id.btnUnlock).setVisibility(android.view.View.GONE);
            } catch (Throwable ignored) {}

            AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(I18n.t("安全警告：安装包已被篡改"))
                .setMessage(I18n.t(
                    "本应用的安装包已被他人修改后重新打包，可能被植入窃取安全短语的后门。\n\n") +
                    I18n.t("出于安全考虑，本应用拒绝启动。\n\n") +
                    I18n.t("请删除当前应用，仅从官方渠道重新下载安装。"))
                .setCancelable(false)
                .setPositiveButton(I18n.t("我知道了，退出"), (d, w) -> {
                    finishAffinity();
                    System.exit(0);
                })
                .create();
            dlg.show();
            I18n.applyToDialog(dlg);
            CrashGuard.hardenDialogWindow(dlg);
        } catch (Throwable t) {
            // 弹不出来 → 直接退出，不再继续正常流程
            CrashGuard.note("blockForTamperedApk", t);
            finishAffinity();
            System.exit(0);
        }
    }

    /**
     * Root 风险告警 —— 非阻塞：给一次强提示，用户可以"继续"进入，也可以退出。
     */
    private void checkRootAndWarnIfNeeded() {
        try {
            // RootCheck carries the rooted flag and an evidence text; evidence is appended only
            // when non-empty.
            IntegrityGuard.RootCheck r = IntegrityGuard.checkRoot();
            if (!r.rooted) return;

            String evidenceTail = r.evidence.isEmpty() ? ""
                : (I18n.t("\n\n判断依据：\n") + r.evidence);
            AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(I18n.t("安全提醒：设备疑似已获取最高权限"))
                .setMessage(
                    I18n.t("检测到本机可能已被获取最高权限。\n\n") +
                    I18n.t("在这种设备上，攻击者有可能：\n") +
                    I18n.t("· 读取本应用运行时的内存数据；\n") +
                    I18n.t("· 通过模块改写本应用的代码；\n") +
                    I18n.t("· 绕过防截屏保护。\n\n") +
                    I18n.t("仍可继续使用，但请在确知设备安全的前提下操作，") +
                    I18n.t("并且务必在离线环境下使用本应用。") +
                    evidenceTail)
                .setCancelable(false)
                .setNegativeButton(I18n.t("退出应用"), (d, w) -> {
                    finishAffinity();
                    System.exit(0);
                })
                .setPositiveButton(I18n.t("我已知悉风险，继续"), null)
                .create();
            dlg.show();
            I18n.applyToDialog(dlg);
            CrashGuard.hardenDialogWindow(dlg);
        } catch (Throwable t) {
            // Root 提示只是预警，弹不出来也不拦住用户启动应用
            CrashGuard.note("checkRootAndWarnIfNeeded", t);
        }
    }

    /**
     * 屏幕读取类应用阻塞告警。
     * 检测命中 → 模态弹框：
     *   · 列出涉疑应用（名称 + 权限类型）
     *   · 按钮【去关闭它】→ IntegrityGuard.openAccessibilitySettings 打开系统无障碍页
     *   · 链接【我确认这些应用是安全的，仍要继续】→ 会话级别 ack，同进程不再拦
     *   · 按钮【退出应用】
     *
     * 返回 true 代表已阻塞（调用方直接 return），false 代表放行（调用方继续正常流程）。
     */
    private boolean blockForScreenReaders(Runnable afterUserAck) {
        // The flag is static, so one acknowledgement covers activity recreation and onNewIntent
        // for the rest of the process.
        if (screenReaderAckThisRun) return false;
        try {
            java.util.List<IntegrityGuard.ThreatItem> hits =
                IntegrityGuard.scanScreenReaders(this);
            // No hits, or a null list, lets the caller continue normally.
            if (hits == null || hits.isEmpty()) return false;

            StringBuilder sb = new StringBuilder();
            sb.append(I18n.t("检测到以下应用可以读取你的屏幕内容：\n\n"));
            java.util.LinkedHashSet<String> seenPkgs = new java.util.LinkedHashSet<>();
            // Each hit becomes one line: a bullet, its label and its kind in full-width
            // parentheses.
            for (IntegrityGuard.ThreatItem it : hits) {
                sb.append("· ").append(it.label).append("（").append(it.kind).append("）\n");
                seenPkgs.add(it.pkg);
            }
            sb.append(I18n.t("\n这类权限可以看到你屏幕上的一切 —— ")).append(I18n.t("包括你正在输入的安全短语。\n\n"))
              .append(I18n.t("如果其中某个应用不是你主动安装并信任的，")).append(I18n.t("说明这台手机可能已被装了监控软件。\n\n")).append(I18n.t("建议先把它关闭，再使用本应用。"));

            showStatus(I18n.t("检测到可疑的屏幕读取权限，请先处理后再使用"));

            // 自定义 View 布局：顶部正文 + 底部一行确认继续的文字链接
            android.widget.LinearLayout wrap = new android.widget.LinearLayout(this);
            wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
            // Padding is converted from dp. Example: at density 2.0, 22dp becomes 44px and 8dp
            // becomes 16px.
            int padH = dpToPx(22);
            int padV = dpToPx(8);
            wrap.setPadding(padH, padV, padH, 0);

            android.widget.TextView tvBody = new android.widget.TextView(this);
            tvBody.setText(sb.toString());
            tvBody.setTextSize(14f);
            tvBody.setTextColor(0xFF1A2233);
            tvBody.setLineSpacing(dpToPx(3), 1f);
            wrap.addView(tvBody);

            // A one-element array lets the ack lambda, created before the dialog exists, reach the
            // dialog that is stored in it at dlg creation.
            final AlertDialog[] dialogHolder = new AlertDialog[1];

            // 底部一行灰色小字链接："仍要继续"
            android.widget.TextView tvAck = new android.widget.TextView(this);
            tvAck.setText(I18n.t("我确认这些应用是安全的，仍要继续"));
            tvAck.setTextSize(11.5f);
            tvAck.setTextColor(0xFF9AA4B2);
            tvAck.setGravity(android.view.Gravity.CENTER);
            tvAck.setPadding(0, dpToPx(14), 0, dpToPx(4));
            // Sets the process-wide ack flag, closes the dialog and then runs the continuation,
            // which is proceedAfterGates from onCreate.
            tvAck.setOnClickListener(v -> {
                screenReaderAckThisRun = true;
                try { if (dialogHolder[0] != null) dialogHolder[0].dismiss(); } catch (Throwable ignored) {}
                if (afterUserAck != null) afterUserAck.run();
            });
            wrap.addView(tvAck);

            AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(I18n.t("安全拦截：有应用正在读取屏幕"))
                .setView(wrap)
                .setCancelable(false)
                .setPositiveButton(I18n.t("去关闭它"), null) // 下面手动绑定，避免弹框默认关闭
                .setNegativeButton(I18n.t("退出应用"), (d, w) -> { finishAffinity(); System.exit(0); })
                .create();
            dialogHolder[0] = dlg;

            // getButton returns the button only once the dialog is shown, so the listener is
            // replaced here; the replacement does not dismiss, so the dialog stays up.
            dlg.setOnShowListener(d -> {
                // 【去关闭它】按钮 —— 跳设置 + 提示，弹框保持显示
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    IntegrityGuard.openAccessibilitySettings(this);
                    // Nothing here scans again when the user returns from settings; the dialog
                    // stays until the user taps the ack link or Exit.
                    showJumpedHint();
                });
            });
            dlg.show();
            // 翻译弹框内的默认按钮/消息
            I18n.applyToDialog(dlg);
            CrashGuard.hardenDialogWindow(dlg);
            return true;
        } catch (Throwable t) {
            // 检测抛错不应该造成 app 无法启动；记录后默认放行
            CrashGuard.note("blockForScreenReaders", t);
            // A scan or UI error is logged and treated as no hits.
            return false;
        }
    }

    /** 用状态文字代替 Toast，提示跳转后的下一步 */
    private void showJumpedHint() {
        showStatus(I18n.t("已打开无障碍设置，请关闭可疑应用后返回本页"));
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel. Example: 8dp at density 2.75 gives 22px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * 进锁屏时检查有没有上次的闪退记录。
     * 有 → 弹窗告诉用户；无 → 什么都不做。
     */
    private void showLastCrashIfAny() {
        try {
            // The record is cleared before the dialog is built, so it is shown at most once even
            // if showing it fails.
            String crashText = CrashGuard.readLastCrash(this);
            if (crashText == null || crashText.trim().isEmpty()) return;

            // 一次性 —— 显示后即清除；下次闪退会重新记录
            CrashGuard.clearLastCrash(this);

            AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(I18n.t("上次运行出错了"))
                .setMessage(crashText +
                    I18n.t("\n\n请把以上信息截图反馈，便于定位问题。"))
                .setCancelable(true)
                .setPositiveButton(I18n.t("知道了"), null)
                .create();
            dlg.show();
            I18n.applyToDialog(dlg);
            CrashGuard.hardenDialogWindow(dlg);
        } catch (Throwable t) {
            CrashGuard.note("showLastCrashIfAny", t);
        }
    }

    // ------------------------------------------------------------------ biometric

    private void setupBiometric() {
        // The main executor makes every callback below run on the UI thread, where they update
        // views and start activities.
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this, executor,
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(
                        BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    authenticating = false;
                    onUnlocked();
                }

                @Override
                public void onAuthenticationError(int errorCode,
                                                  CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    authenticating = false;
                    // hasAutoAuthFired 保持 true —— 不自动重启验证，用户点"验证"按钮重试
                    showStatus(I18n.t("请点击下方「验证身份」按钮重新验证"));
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    showStatus(I18n.t("验证未通过，请重试"));
                }
            });

        // 按顺序选第一个可用的验证方式：
        // 强生物识别+锁屏凭据 → 强生物识别 → 弱生物识别+锁屏凭据 → 仅锁屏凭据
        BiometricManager bm = BiometricManager.from(this);
        // Candidates are tried in order, and the first that reports BIOMETRIC_SUCCESS wins.
        // Example: a device with only a PIN fails the first three and picks DEVICE_CREDENTIAL
        // alone, so biometricOnly is false and no cancel button is set.
        int[] candidates = {
            BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            BiometricManager.Authenticators.BIOMETRIC_STRONG,
            BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        };
        int chosen = 0;
        boolean canAny = false;
        for (int c : candidates) {
            int r;
            try { r = bm.canAuthenticate(c); }
            catch (Throwable t) { continue; }   // 单个候选判定抛错就试下一个
            if (r == BiometricManager.BIOMETRIC_SUCCESS) {
                chosen = c;
                canAny = true;
                break;
            }
        }

        // When nothing qualifies, the unlock button is disabled and promptInfo stays null.
        if (!canAny) {
            tvHint.setText(I18n.t("当前设备无法完成身份验证"));
            showStatus(I18n.t("本设备未设置锁屏密码或未录入指纹。\n\n") +
                       I18n.t("请先到「系统设置 → 安全 → 屏幕锁定」中设置锁屏密码")
                       + I18n.t("（或录入指纹），然后返回本应用重试。"));
            btnUnlock.setEnabled(false);
            return;
        }

        // 是否仅生物识别（chosen 不含 DEVICE_CREDENTIAL）：决定文案和是否需要取消按钮
        boolean biometricOnly = (chosen
            & BiometricManager.Authenticators.DEVICE_CREDENTIAL) == 0;

        // The subtitle and the hint below use the same pair of strings, chosen by biometricOnly.
        BiometricPrompt.PromptInfo.Builder b = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(I18n.t("验证身份"))
            .setSubtitle(biometricOnly
                ? I18n.t("使用指纹 / 人脸验证后进入")
                : I18n.t("使用指纹 / 人脸 / 锁屏密码 验证后进入"))
            .setAllowedAuthenticators(chosen);
        // 不含设备凭据时必须设置取消按钮
        if (biometricOnly) {
            b.setNegativeButtonText(I18n.t("取消"));
        }
        // build() 在部分验证方式组合下会抛异常 → 禁用按钮并提示
        try {
            // When build() throws, promptInfo stays null and the unlock button stays disabled.
            promptInfo = b.build();
        } catch (Throwable buildErr) {
            tvHint.setText(I18n.t("当前设备无法完成身份验证"));
            showStatus(I18n.t("验证组件初始化失败：") + buildErr.getMessage() +
                       I18n.t("\n\n请确认已在「系统设置 → 安全」中设置锁屏密码。"));
            btnUnlock.setEnabled(false);
            return;
        }
        tvHint.setText(biometricOnly
            ? I18n.t("使用指纹 / 人脸验证后进入")
            : I18n.t("使用指纹 / 人脸 / 锁屏密码 验证后进入"));
        btnUnlock.setEnabled(true);

        // 等窗口获焦后再自动发起验证
        pendingAutoAuth = true;
        if (hasWindowFocus()) scheduleAutoAuth();
    }

    /**
     * 窗口获焦后稍等 280ms 再调 startAuth()，让转场动画先结束。
     */
    private void scheduleAutoAuth() {
        // Only one autoAuthTask is ever pending: an earlier one is removed before the new one is
        // posted on btnUnlock's main-thread queue. The task checks lifecycle and focus again when
        // it fires, 280ms later.
        if (isFinishing() || isDestroyed()) return;
        if (authenticating) return;
        if (autoAuthTask != null) btnUnlock.removeCallbacks(autoAuthTask);
        autoAuthTask = () -> {
            autoAuthTask = null;
            if (isFinishing() || isDestroyed()) return;
            // 延时到点时窗口已失去焦点 —— 不发起验证
            if (!hasWindowFocus()) return;
            startAuth();
        };
        btnUnlock.postDelayed(autoAuthTask, 280);
    }

    /** 窗口获焦时：如有待发起的自动验证，调度一次 */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The pending flag is consumed on the first focus gain, so each arming leads to one
        // scheduled attempt from this path.
        if (hasFocus && pendingAutoAuth) {
            pendingAutoAuth = false;
            scheduleAutoAuth();
        }
    }

    /** 自动发起生物识别（由 scheduleAutoAuth 调用） */
    private void startAuth() {
        // Every guard returns silently except the not-ready case, which tells the user to use the
        // button.
        if (authenticating) return;
        // 页面正在销毁 / 未获焦时不发起验证
        if (isFinishing() || isDestroyed()) return;
        if (!hasWindowFocus()) return;
        if (promptInfo == null || biometricPrompt == null) {
            showStatus(I18n.t("验证组件尚未就绪，请点击下方按钮重试"));
            return;
        }
        authenticating = true;
        // hasAutoAuthFired stops onResume from scheduling another automatic attempt.
        hasAutoAuthFired = true;
        tvStatus.setText("");
        try {
            biometricPrompt.authenticate(promptInfo);
        } catch (Throwable t) {
            authenticating = false;
            // 把失败原因告诉用户，并允许再试
            showStatus(I18n.t("无法启动验证：") +
                (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()) +
                I18n.t("\n\n请确认已在「系统设置 → 安全」中设置锁屏密码，") +
                I18n.t("然后点击按钮重试。"));
            // hasAutoAuthFired 留着，不让 onWindowFocusChanged 再来一遍
        }
    }

    /**
     * 用户点按钮手动触发验证。会取消自动触发的等待任务（如果还在挂着），
     * 避免双重 authenticate 调用。
     */
    private void startAuthByUser() {
        // 无论如何封死后续二次触发路径
        pendingAutoAuth = false;
        // Disarms every automatic path and cancels a queued autoAuthTask before starting, so an
        // automatic and a manual authenticate() cannot both run.
        hasAutoAuthFired = true;
        if (autoAuthTask != null) {
            btnUnlock.removeCallbacks(autoAuthTask);
            autoAuthTask = null;
        }
        // If a prompt is already open, the tap only disarms the automatic path.
        if (authenticating) return;
        if (promptInfo == null || biometricPrompt == null) {
            showStatus(I18n.t("验证组件尚未就绪，请稍候再试"));
            return;
        }
        authenticating = true;
        tvStatus.setText("");
        try {
            biometricPrompt.authenticate(promptInfo);
        } catch (Throwable t) {
            authenticating = false;
            showStatus(I18n.t("无法启动验证：") +
                (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()) +
                I18n.t("\n\n请确认已在「系统设置 → 安全」中设置锁屏密码，") +
                I18n.t("然后点击按钮重试。"));
        }
    }

    private void onUnlocked() {
        tvStatus.setText("");
        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh task and drops
        // this activity and anything else in the task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // 封面上选了直接播放的，验证后直接进播放页
        if (pendingPlayAfterUnlock) i.putExtra(EXTRA_OPEN_PLAY, true);
        startActivity(i);
        finish();
    }

    private void showStatus(String msg) {
        // Null-tolerant because it can be called from early error paths.
        if (tvStatus != null) tvStatus.setText(msg);
    }

    // ------------------------------------------------------------------ 生命周期
    /**
     * 复用已存在的锁屏实例时，保留新的 Intent 并重新发起验证；
     * 验证组件尚未就绪时重新走引导流程。
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Resets the verification state so a reused instance can prompt again. If the prompt was
        // built, it is re-armed for the next focus; otherwise the gate chain runs again, and the
        // isShowing checks and the coverShown and unlockSetupDone flags keep finished steps from
        // repeating.
        super.onNewIntent(intent);
        setIntent(intent);
        // 清掉上一次的验证状态，允许重新验证
        authenticating = false;
        pendingAutoAuth = false;
        hasAutoAuthFired = false;
        if (tvStatus != null) tvStatus.setText("");
        if (btnUnlock != null) btnUnlock.setEnabled(true);
        if (promptInfo != null && biometricPrompt != null) {
            // 生物识别已就绪，重新触发验证窗口即可
            pendingAutoAuth = true;
            if (hasWindowFocus()) scheduleAutoAuth();
        } else {
            proceedAfterGates();
        }
    }

    /**
     * 刷新入口按钮；仅在尚未发起过验证、且有待发起的自动验证并已获焦时调度验证。
     */
    @Override
    protected void onResume() {
        super.onResume();
        CrashGuard.track(this);
        // 后门/激活入口显隐每次 resume 重判
        refreshActivationEntries();
        // Schedules only if nothing has started an attempt yet, an attempt is armed and the window
        // already has focus; otherwise focus handling or the button covers it.
        if (!authenticating && !hasAutoAuthFired && pendingAutoAuth
                && hasWindowFocus()) {
            scheduleAutoAuth();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 返回键直接结束整个任务。
     */
    @Override
    public void onBackPressed() {
        // finishAffinity closes the activities in this task, and finishAndRemoveTask also removes
        // the task from recents.
        finishAffinity();
        finishAndRemoveTask();
    }
}
