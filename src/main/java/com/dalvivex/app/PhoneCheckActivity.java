/*
 * Builds a one-screen SIM check entirely in code. onCreate calls hasSim once, then uses that
 * single boolean to pick the result line, its colour and the advice text. The only state it writes
 * is the phonecheck_done flag in the dalvivex_lock preferences, and only from the confirm button,
 * which also returns RESULT_OK. Leaving by Back finishes with the default cancelled result and
 * writes nothing. hasSim reads the telephony service without a permission and turns every failure
 * into "no SIM".
 */
package com.dalvivex.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 首次启动的手机检测：看这台手机有没有插 SIM 卡，并提示相应的用法。
 * 点「我知道了，继续」记下 phonecheck_done（dalvivex_lock），返回 RESULT_OK；
 * 直接返回则什么都不记。
 */
public class PhoneCheckActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(I18n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 防截屏 / 录屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        CrashGuard.track(this);
        // d is the density rounded to whole pixels per dp and never below 1, so every size below
        // is a multiple of it; a density of 2.75 gives 3 and a density of 1.5 gives 2.
        final int d = Math.max(1, (int) (getResources().getDisplayMetrics().density + 0.5f));
        boolean sim = hasSim();

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(d * 22, d * 28, d * 22, d * 22);

        TextView title = new TextView(this);
        title.setText(I18n.t("手机检测"));
        title.setTextSize(21f);
        title.setTextColor(0xFF0F2A4A);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(title);

        // 检测结果：插卡（橙）/ 未插卡（绿）
        TextView result = new TextView(this);
        result.setText(sim ? I18n.t("检测到这台手机插着 SIM 卡")
                           : I18n.t("这台手机没有插 SIM 卡"));
        result.setTextSize(16f);
        result.setTextColor(sim ? 0xFFC05621 : 0xFF2F855A);
        result.setTypeface(Typeface.DEFAULT_BOLD);
        result.setPadding(0, d * 18, 0, d * 8);
        col.addView(result);

        TextView advice = new TextView(this);
        advice.setText(sim
                ? I18n.t("插卡的手机随时可能联网：使用本应用时请关掉移动数据和 WLAN，保持离线。\n\n")
                  + I18n.t("最安全的是专机专用：一台不插卡、不登云账号的手机。")
                : I18n.t("不插卡的专用手机最安全，请保持这样，也不要连 WLAN。\n\n")
                  + I18n.t("少装应用、不登云账号，别用来路不明的二手手机。"));
        advice.setTextSize(14f);
        advice.setTextColor(0xFF1A2233);
        advice.setLineSpacing(d * 4, 1f);
        col.addView(advice);

        // 确认：记下已检测，回到解锁页
        TextView ok = new TextView(this);
        ok.setText(I18n.t("我知道了，继续"));
        ok.setTextSize(15f);
        ok.setTextColor(0xFFFFFFFF);
        ok.setTypeface(Typeface.DEFAULT_BOLD);
        ok.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF2B6CB0);
        bg.setCornerRadius(d * 12);
        ok.setBackgroundDrawable(bg);
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, d * 48);
        olp.setMargins(0, d * 28, 0, 0);
        ok.setLayoutParams(olp);
        // apply updates the in-memory preferences at once, so the flag is already visible when
        // this activity reports RESULT_OK and closes, even though the disk write finishes later.
        ok.setOnClickListener(v -> {
            getSharedPreferences("dalvivex_lock", MODE_PRIVATE)
                    .edit().putBoolean("phonecheck_done", true).apply();
            setResult(RESULT_OK);
            finish();
        });
        col.addView(ok);

        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        setContentView(sv);
        // Touches are dropped while another window covers this one, so taps meant for an overlay
        // cannot reach the confirm button.
        getWindow().getDecorView().setFilterTouchesWhenObscured(true);
    }

    /** 读 SIM 卡状态（不需要权限）：没有卡、状态未知或读不出都算没插卡。 */
    private boolean hasSim() {
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // getSystemService can return null where no telephony service exists; that case also
            // counts as no SIM.
            if (tm == null) return false;
            int s = tm.getSimState();
            // Any state other than ABSENT or UNKNOWN counts as inserted, so a card that is
            // PIN-locked or not yet ready is still reported as present.
            return s != TelephonyManager.SIM_STATE_ABSENT && s != TelephonyManager.SIM_STATE_UNKNOWN;
        } catch (Throwable t) {
            CrashGuard.note("PhoneCheckActivity.hasSim", t);
            return false;
        }
    }
}
