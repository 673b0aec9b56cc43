/*
 * Runs an activation-code screen that reformats typed or pasted codes, checks them through
 * SafeCode, and on success either closes itself or restarts the task at LockActivity. The
 * TextWatcher keeps the field normalized, and the button hands the text to tryActivate.
 * tryActivate checks the lockout first, then codes that carry a day count, then codes that carry
 * an expiry. A main-looper Handler shows a repeating countdown while SafeCode reports a lock, and
 * onDestroy cancels it. The owner entry hands control to SafeCode.ownerChannel, whose callback
 * opens SafeCodeAdminActivity.
 */
package com.dalvivex.app;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 激活页。
 * 同一个页面支持两种场景：
 *  1. 输入激活码，成功后跳 LockActivity（或 stayHere 时直接关闭本页）
 *  2. 底部"我是分发者"入口 → 通过 SafeCode 作者通道进入 SafeCodeAdminActivity
 * 反爆破走 SafeCode 内部的失败计数 + 锁定窗口。
 */
public class ActivateActivity extends AppCompatActivity {

    /**
     * Read once in onCreate; when true, every success path calls finish() instead of goNext(), so
     * the activity that launched this page stays on the stack.
     */
    public static final String EXTRA_STAY_HERE = "stay_here"; // 激活成功后只关闭本页，不跳转

    private EditText etCode;
    private TextView tvErr;
    private TextView btnActivate;
    private boolean stayHere = false;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds the one countdown runnable that may be posted, so startLockTick and onDestroy can
     * remove it before it runs again.
     */
    private Runnable lockTick;

    /** 包装 I18n：语言切换后这里也立即跟随 */
    @Override protected void attachBaseContext(Context base) {
        // The base context is wrapped before super so that resources resolved by this activity use
        // the language chosen through I18n.
        super.attachBaseContext(I18n.wrap(base));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 防截屏/最近任务缩略图
        getWindow().setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_activate);
        // Runs after setContentView because the inflated views must already exist to be localized.
        I18n.applyToActivity(this);

        Intent it = getIntent();
        // A null intent or a missing extra leaves stayHere false, so the default path goes on to
        // LockActivity.
        stayHere = it != null && it.getBooleanExtra(EXTRA_STAY_HERE, false);

        etCode     = findViewById(R.id.etActivateCode);
        tvErr      = findViewById(R.id.tvActivateErr);
        btnActivate= findViewById(R.id.btnActivate);

        // 输入框：启用长按菜单（粘贴/全选），可见密码类型、无输入建议
        etCode.setLongClickable(true);
        etCode.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // 自定义长按菜单：粘贴直接从系统剪贴板读
        etCode.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
            @Override public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {
                menu.add(0, android.R.id.selectAll, 1, I18n.t("全选"));
                return true;
            }
            // Returning false tells the framework the menu built in onCreateActionMode needs no
            // update.
            @Override public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) { return false; }
            @Override public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) {
                if (item.getItemId() == android.R.id.selectAll) {
                    etCode.selectAll();
                    mode.finish();
                    return true;
                }
                return false;
            }
            @Override public void onDestroyActionMode(android.view.ActionMode mode) {}
        });
        etCode.setCustomInsertionActionModeCallback(new android.view.ActionMode.Callback() {
            @Override public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {
                menu.add(0, android.R.id.paste, 0, I18n.t("粘贴"));
                return true;
            }
            @Override public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) { return false; }
            @Override public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) {
                if (item.getItemId() == android.R.id.paste) {
                    pasteIntoCode();
                    mode.finish();
                    return true;
                }
                return false;
            }
            @Override public void onDestroyActionMode(android.view.ActionMode mode) {}
        });

        // 激活码输入框：保留 QRV- 前缀（若有）+ 最多 24 位正文，按 SafeCode 规则分组
        etCode.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Example: typing "qrv-12 34" gives raw "QRV-12 34", noSep "QRV1234", hasPrefix
                // true, and body "1234", so the field becomes "QRV-" plus
                // SafeCode.formatForInput("1234"); any body characters past 24 are dropped.
                String raw = s.toString().toUpperCase();
                // 抹掉所有分隔符后保留前缀标记
                String noSep = raw.replace("-", "").replace(" ", "");
                boolean hasPrefix = noSep.startsWith("QRV");
                String body = hasPrefix ? noSep.substring(3) : noSep;
                if (body.length() > 24) body = body.substring(0, 24);
                String formatted = (hasPrefix ? "QRV-" : "") + SafeCode.formatForInput(body);
                // setText fires afterTextChanged again, but the second pass produces the same
                // string, so this equality check ends the loop; the cursor is always moved to the
                // end, even after an edit in the middle.
                if (!formatted.equals(s.toString())) {
                    etCode.setText(formatted);
                    etCode.setSelection(formatted.length());
                }
            }
        });

        btnActivate.setOnClickListener(v -> tryActivate());

        // 底部"我是分发者"按钮 → 通过 SafeCode 作者通道验证后进 Admin
        findViewById(R.id.btnOwnerEntry).setOnClickListener(v -> askOwnerPass());
    }

    /** 试图激活。成功 → 跳 LockActivity 或只关闭本页（stayHere）。 */
    private void tryActivate() {
        long remain = SafeCode.lockRemaining(this);
        if (remain > 0) {
            // remain is in milliseconds; dividing by 1000 and adding 1 rounds up for display, so
            // 1500 ms shows as 2 seconds.
            showErr(I18n.t("尝试次数过多，请 ") + (remain / 1000 + 1) + I18n.t(" 秒后再试"));
            startLockTick();
            return;
        }
        String input = etCode.getText() == null ? "" : etCode.getText().toString();

        // 带授权天数的激活码：从现在起算有效期
        int durationDays = SafeCode.durationDaysOf(input);
        if (durationDays > 0) {
            long expEpoch = SafeCode.expiryForActivation(durationDays, System.currentTimeMillis());
            SafeCode.markActivated(this,
                SafeCode.formatForInput(SafeCode.normalize(input)), expEpoch);
            Toast.makeText(this,
                I18n.t("激活成功 · 授权 ") + durationDays + I18n.t(" 天，有效期至 ") + SafeCode.fmtExpiry(expEpoch),
                Toast.LENGTH_LONG).show();
            if (stayHere) {
                finish();
            } else {
                goNext();
            }
            return;
        }

        // Per the comment below, expiryOf gives a negative value for bad input, 0 for a permanent
        // code, and otherwise an epoch-millisecond expiry.
        long expEpoch = SafeCode.expiryOf(input);
        // -1: 格式错 / 口令未识别
        if (expEpoch < 0) {
            // 如果用户把作者通道口令贴到激活框，给个清晰提示
            String norm = input.toUpperCase().replace("-", "").replace(" ", "");
            // Text that looks like the owner passphrase is rejected before noteFailure, so it does
            // not use up an attempt.
            if (norm.startsWith("DALVIVEX") || norm.contains("OWNER")) {
                showErr(I18n.t("这是初始口令，不是授权码。\n") +
                        I18n.t("请点页面底部「我是分发者」，在那里输入。"));
                return;
            }
            // A positive result means this failure started the lockout, so the countdown begins at
            // once; otherwise the remaining attempt count is shown.
            long locked = SafeCode.noteFailure(this);
            if (locked > 0) {
                showErr(I18n.t("尝试次数过多，已锁定 ") + "60" + I18n.t(" 秒"));
                startLockTick();
            } else {
                int left = SafeCode.failsLeft(this);
                showErr(I18n.t("激活码无效（还剩 ") + left + I18n.t(" 次尝试，用完锁定 60 秒）"));
            }
            return;
        }

        // 0 = 永久；>0 = 到期时间
        long now = System.currentTimeMillis();
        // An expiry equal to the current time already counts as expired, and nothing is counted as
        // a failure.
        if (expEpoch > 0 && expEpoch <= now) {
            showErr(I18n.t("本激活码已于 ") + SafeCode.fmtExpiry(expEpoch) + I18n.t(" 到期。\n")
                + I18n.t("请联系分发者获取新的激活码。\n")
                + I18n.t("（到期不影响你已生成的二维码，只是不能再激活）"));
            return;
        }

        // 成功
        SafeCode.markActivated(this,
            SafeCode.formatForInput(SafeCode.normalize(input)));
        // Unlike the day-count branch, no expiry is passed to markActivated here; expEpoch only
        // picks which success message is shown.
        String msg = expEpoch == 0
            ? I18n.t("激活成功 · 永久有效")
            : I18n.t("激活成功 · 有效期至 ") + SafeCode.fmtExpiry(expEpoch);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        if (stayHere) {
            finish();
        } else {
            goNext();
        }
    }

    /** 作者通道：验证通过则进 SafeCodeAdminActivity 面板 */
    private void askOwnerPass() {
        // The lambda runs only if ownerChannel accepts; with stayHere set, this page closes
        // underneath the admin screen.
        SafeCode.ownerChannel(this, () -> {
            Toast.makeText(this, I18n.t("作者通道：已进入"), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, SafeCodeAdminActivity.class));
            if (stayHere) finish();
        });
    }

    private void goNext() {
        // 激活后跳 LockActivity，并清空任务栈
        Intent i = new Intent(this, LockActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current task, so pressing back from
        // LockActivity cannot return to this page.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * The error stays visible until another message replaces it; the lock tick clears only its
     * text, not its visibility.
     */
    private void showErr(String s) { tvErr.setText(s); tvErr.setVisibility(View.VISIBLE); }

    /** 从系统剪贴板读内容并写入激活码输入框 */
    private void pasteIntoCode() {
        String got = null;
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip() != null
                    && cm.getPrimaryClip().getItemCount() > 0) {
                // Only the first clip item is read, and coerceToText turns non-text items such as
                // URIs into text.
                CharSequence cs = cm.getPrimaryClip().getItemAt(0).coerceToText(this);
                if (cs != null) got = cs.toString();
            }
        } catch (Throwable ignore) {}
        // Whitespace-only content and any exception thrown while reading the clipboard both end up
        // here, with the same hint.
        if (got == null || got.trim().isEmpty()) {
            showErr(I18n.t("剪贴板是空的，或系统拦截了剪贴板读取。\n") +
                    I18n.t("请先复制激活码（微信里长按消息 → 复制），再回来长按输入框 → 粘贴。"));
            return;
        }
        // setText triggers the TextWatcher, so pasted text is uppercased, grouped, and cut to 24
        // body characters before the selection is set.
        etCode.setText(got);
        if (etCode.getText() != null) etCode.setSelection(etCode.getText().length());
    }

    private void startLockTick() {
        // Removing the pending tick first keeps repeated failures from stacking several countdowns
        // that update the same view.
        if (lockTick != null) ui.removeCallbacks(lockTick);
        lockTick = new Runnable() {
            @Override public void run() {
                long remain = SafeCode.lockRemaining(ActivateActivity.this);
                // Once the lock has ended, the text is cleared and the runnable is not posted
                // again, which stops the loop.
                if (remain <= 0) {
                    tvErr.setText("");
                    return;
                }
                tvErr.setText(I18n.t("锁定中，剩 ") + (remain / 1000 + 1) + I18n.t(" 秒"));
                // Re-posting every 500 ms updates the display twice a second, so the shown seconds
                // never lag by more than half a second.
                ui.postDelayed(this, 500);
            }
        };
        ui.postDelayed(lockTick, 500);
    }

    @Override public void onBackPressed() { super.onBackPressed(); }

    @Override protected void onDestroy() {
        // Removing the callback stops a pending tick from touching tvErr after the activity is
        // destroyed.
        if (lockTick != null) ui.removeCallbacks(lockTick);
        super.onDestroy();
    }
}
