package com.dalvivex.app;

import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.util.Log;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 「跨应用填充」— 系统把密盾准备好的内容填到其他 App 输入框里的服务。
 *
 * 被系统问到「有没有要填的内容」时，这里不去读用户内容，只用事先通过 arm() 放进 pending 的内容。
 * 内容在 expireAt 之前有效；disarm() 立即作废。
 */
public class VaultAutofillService extends AutofillService {

    private static final String DIAG = "autofill_diag";

    /** arm() 写入的待填内容。null = 未武装。 */
    volatile static String pending = null;
    /** pending 内容的失效时间戳（System.currentTimeMillis 为准）。volatile 保证多线程立即可见。 */
    volatile static long    expireAt = 0L;

    // ============ 内存丢了也不丢：SharedPreferences 持久兜底 ============
    private static android.content.SharedPreferences sPrefs;

    private static android.content.SharedPreferences getStaticPrefs() {
        if (sPrefs == null) {
            try { sPrefs = App.ctx() == null ? null
                    : App.ctx().getSharedPreferences("autofill_store", Context.MODE_PRIVATE); }
            catch (Throwable e) { Log.w("VaultAutofill", "prefs init fail: " + e); }
        }
        return sPrefs;
    }

    /** 武装自动填充。commit 同步落盘。 */
    static void arm(String text, long expire) {
        pending  = (text == null || text.isEmpty()) ? null : text;
        expireAt = expire;
        try {
            getStaticPrefs().edit()
                    .putString("k_text",   pending)
                    .putLong("k_expire",    expireAt)
                    .commit();
        } catch (Throwable e) { Log.w("VaultAutofill", "arm persist fail: " + e); }
        Log.i("VaultAutofill", "arm ok, len=" + (pending == null ? 0 : pending.length()) + ", expireAt=" + expireAt);
        diag("arm：存入 " + (pending != null ? pending.length() : 0)
                + " 字，窗口 " + Math.max(0, (expireAt - System.currentTimeMillis()) / 1000) + " 秒");
    }

    // ============ 诊断日志（存在 SharedPreferences 里）============

    /** 写一条诊断记录（HH:mm:ss + 消息），只保留最新 30 条。 */
    static void diag(String msg) {
        try {
            android.content.SharedPreferences sp = App.ctx() == null ? null
                    : App.ctx().getSharedPreferences(DIAG, Context.MODE_PRIVATE);
            if (sp == null) return;
            String line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + "  " + msg;
            String old = sp.getString("log", "");
            String[] arr = old.isEmpty() ? new String[0] : old.split("\n");
            StringBuilder sb = new StringBuilder();
            for (int i = Math.max(0, arr.length - 29); i < arr.length; i++) sb.append(arr[i]).append('\n');
            sb.append(line);
            sp.edit().putString("log", sb.toString()).commit();
        } catch (Throwable ignore) {}
    }

    /** 读取诊断记录。 */
    public static String readDiag() {
        try {
            android.content.SharedPreferences sp = App.ctx() == null ? null
                    : App.ctx().getSharedPreferences(DIAG, Context.MODE_PRIVATE);
            return sp == null ? "" : sp.getString("log", "");
        } catch (Throwable e) { return ""; }
    }

    /** 系统层面：本应用是否被选作「自动填充服务」。 */
    public static boolean isBoundInSystem(Context ctx) {
        try {
            String s = Settings.Secure.getString(ctx.getContentResolver(), "autofill_service");
            return s != null && s.contains(ctx.getPackageName());
        } catch (Throwable e) { return false; }
    }

    /** 立即撤销自动填充。清内存和持久存储。 */
    static void disarm() {
        pending = null;
        expireAt = 0L;
        try { getStaticPrefs().edit().clear().commit(); } catch (Throwable ignore) {}
        diag("disarm：内容已清空");
    }

    private boolean armed() {
        // 尝试从 SharedPreferences 恢复（内存丢了但 prefs 还在）
        if (pending == null) {
            try {
                android.content.SharedPreferences sp = getStaticPrefs();
                if (sp != null) {
                    pending  = sp.getString("k_text", null);
                    expireAt = sp.getLong("k_expire", 0L);
                }
            } catch (Throwable ignore) {}
        }
        return pending != null && System.currentTimeMillis() < expireAt;
    }

    /** 用来区分「从没武装」和「武装过但已过期」。 */
    private boolean everArmed() {
        if (pending != null) return true;
        if (expireAt > 0L) return true;
        // 内存没记录，查 prefs
        try {
            android.content.SharedPreferences sp = getStaticPrefs();
            if (sp != null) {
                pending = sp.getString("k_text", null);
                expireAt = sp.getLong("k_expire", 0L);
            }
        } catch (Throwable ignore) {}
        return pending != null || expireAt > 0L;
    }

    @Override
    public void onConnected() {
        Log.i("VaultAutofill", "onConnected");
        diag("onConnected：系统已连上密盾服务");
        // 服务连上时，如果正好武装了，就弹一个明显的提示——这时候就能确认通路通了。
        if (armed()) showToast("密盾：填充服务已连接，可以填充了");
        super.onConnected();
    }

    @Override
    public void onFillRequest(FillRequest request,
                              CancellationSignal cancellationSignal,
                              FillCallback callback) {
        try {
            // ① 记录诊断，确认服务有没有被拉起。
            Log.i("VaultAutofill", "onFillRequest called");
            diag("onFillRequest：系统来要填充了");

            // ② 没武装 / 已过期 / 请求已取消，任一成立就直接回空。
            if (!armed() || cancellationSignal.isCanceled()) {
                if (!everArmed()) {
                    Log.i("VaultAutofill", "reject: never armed");
                    diag("回空：从没投放（倒计时没开始）");
                } else {
                    Log.i("VaultAutofill", "reject: expired/canceled");
                    diag("回空：内容已过期");
                }
                callback.onSuccess(null);
                return;
            }

            // ③ 收集页面上所有可填文本框：有聚焦的填聚焦的，没有才填全部。
            List<AutofillId> all = new ArrayList<>();
            List<AutofillId> focused = new ArrayList<>();
            if (request.getFillContexts() == null || request.getFillContexts().isEmpty()) {
                diag("回空：系统没给界面结构");
                callback.onSuccess(null);
                return;
            }
            AssistStructure structure =
                    request.getFillContexts().get(request.getFillContexts().size() - 1).getStructure();
            for (int i = 0; i < structure.getWindowNodeCount(); i++) {
                collect(structure.getWindowNodeAt(i).getRootViewNode(), all, focused);
            }

            List<AutofillId> targets = focused.isEmpty() ? all : focused;
            if (targets.isEmpty()) {
                Log.i("VaultAutofill", "reject: 0 fillable fields");
                diag("回空：页面里 0 个输入框");
                callback.onSuccess(null);
                return;
            }
            Log.i("VaultAutofill", "targets=" + targets.size());
            diag("命中：" + targets.size() + " 个框（聚焦 "
                    + (focused.isEmpty() ? 0 : 1) + " 个），已给出填充条");

            // ④ 构造响应：一个数据集，把内容填进所有目标输入框。
            Dataset.Builder ds = new Dataset.Builder(
                    new RemoteViews(getPackageName(), R.layout.autofill_present));
            String text = pending;
            for (AutofillId id : targets) ds.setValue(id, AutofillValue.forText(text));

            callback.onSuccess(new FillResponse.Builder().addDataset(ds.build()).build());
        } catch (Throwable t) {
            CrashGuard.note("VaultAutofillService.onFill", t);
            diag("异常：" + t);
            try { callback.onSuccess(null); } catch (Throwable ignore) {}
        }
    }

    /** 遍历界面收集「文本属性的可填 View」：全部进 out，其中聚焦的也进 focused。 */
    private void collect(AssistStructure.ViewNode n, List<AutofillId> out, List<AutofillId> focused) {
        if (n == null || n.getAutofillId() == null) return;
        try {
            if (n.getAutofillType() == View.AUTOFILL_TYPE_TEXT) {
                out.add(n.getAutofillId());
                if (n.isFocused()) focused.add(n.getAutofillId());
            }
        } catch (Throwable ignore) {}
        for (int i = 0; i < n.getChildCount(); i++) collect(n.getChildAt(i), out, focused);
    }

    /**
     * 显示一个比默认 Toast 明显得多的提示：白字、紫色半透明底、大字号、加内边距、限宽居中。
     */
    private void showToast(String text) {
        try {
            TextView tv = new TextView(this);
            tv.setText(text);
            tv.setTextSize(18);
            tv.setTextColor(0xFFFFFFFF);
            tv.setPadding(dp(18), dp(12), dp(18), dp(12));
            // 加一点行间距。
            tv.setLineSpacing(dp(4), 1.0f);
            tv.setGravity(android.view.Gravity.CENTER);
            // 限制最大宽度，不让长文字撑满屏。
            tv.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.86f));
            // 半透明底色。
            tv.setBackgroundColor(0xF07B3FF2);

            Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(tv);
            toast.show();
        } catch (Throwable t) {
            try { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); } catch (Throwable ignore) {}
        }
    }

    /** dp ⇄ px 简单换算。 */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        // 密盾不保存别的 App 里的输入内容。
        try { callback.onFailure(I18n.t("密盾不保存其他应用的输入内容")); } catch (Throwable ignore) {}
    }
}
