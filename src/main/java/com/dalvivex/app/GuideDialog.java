/*
 * Builds the first-run user guide, its stacked feature page and the disclaimer in code, as
 * scrollable columns of TextViews inside AlertDialogs. Reading the guide and agreeing to the
 * disclaimer are each recorded as a boolean in one private SharedPreferences file. The guide and
 * the disclaimer are tracked through weak references so that isShowing can be asked from
 * elsewhere. Follow-up callbacks run from each dialog's dismiss listener, so the next step starts
 * only after the dialog has actually closed. The language row on the guide switches I18n and
 * reopens the guide with the same arguments.
 */
package com.dalvivex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * 首次启动的使用说明书（含「功能说明」页和最上面的 中文 / English 一行）与免责声明。
 * 只记两条：说明书已读、免责声明已同意，存在 SharedPreferences 里。
 */
public final class GuideDialog {

    private static final String PREF = "dalvivex_guide";
    private static final String KEY_READ = "guide_read";
    private static final String KEY_DISCLAIMER = "disclaimer_read";

    /** 当前显示中的说明书 / 免责声明弹窗及其所在页面（弱引用，不拖住 Activity）。 */
    private static WeakReference<Dialog> cur = new WeakReference<>(null);
    private static WeakReference<Activity> curAct = new WeakReference<>(null);

    private GuideDialog() {}

    /** 说明书是否已确认读过。 */
    public static boolean hasRead(Context c) {
        return prefs(c).getBoolean(KEY_READ, false);
    }

    /** 免责声明是否已同意。 */
    public static boolean hasReadDisclaimer(Context c) {
        return prefs(c).getBoolean(KEY_DISCLAIMER, false);
    }

    /** 说明书或免责声明是否正显示在屏幕上。 */
    public static boolean isShowing() {
        Dialog d = cur.get();
        Activity a = curAct.get();
        // 页面已销毁时它的弹窗也不在屏幕上了
        return d != null && d.isShowing() && a != null && !a.isDestroyed();
    }

    /**
     * 显示使用说明书。force=true 时只能点「我已阅读」关闭；
     * 确认后记下已读并回调 onRead，其它方式关闭时回调 onClose（可为 null）。
     */
    public static void show(final Activity act, final boolean force,
                            final Runnable onClose, final Runnable onRead) {
        // For a null or finishing activity nothing is shown and neither onClose nor onRead is ever
        // called.
        if (act == null || act.isFinishing()) return;
        final int d = dp(act);
        // confirmed：点了「我已阅读」；switching：点了语言行，关掉后换语言重开
        final boolean[] confirmed = new boolean[]{false};
        final boolean[] switching = new boolean[]{false};
        // One-element arrays let the listeners below change shared flags, since lambdas and
        // anonymous classes can capture only effectively final locals. holder is filled after show
        // so the language row can dismiss the dialog.
        final Dialog[] holder = new Dialog[1];

        LinearLayout body = column(act);

        // 最上面一行：切换 中文 / English，按新语言重开说明书
        TextView lang = new TextView(act);
        lang.setText("中文 / English");
        lang.setTextSize(14f);
        lang.setTextColor(0xFF2B6CB0);
        lang.setTypeface(Typeface.DEFAULT_BOLD);
        lang.setGravity(Gravity.CENTER);
        lang.setPadding(0, d * 4, 0, d * 10);
        lang.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setLang's apply updates the in-memory preferences at once, so the t() calls made
                // while rebuilding the dialog already see the new language.
                I18n.setLang(act, I18n.isEnglish() ? "zh" : "en");
                switching[0] = true;
                // Dismissing runs the dismiss listener, which sees switching set and reopens the
                // guide instead of calling onClose or onRead.
                if (holder[0] != null) holder[0].dismiss();
            }
        });
        body.addView(lang);

        addText(body, GuideContent.intro(), 13.5f, 0xFF1A2233, false, d);
        addHeader(body, I18n.t("一、使用说明"), d);
        addItems(body, GuideContent.usage(), d);
        addHeader(body, I18n.t("二、注意事项"), d);
        addItems(body, GuideContent.cautions(), d);
        addText(body, GuideContent.footer(), 14f, 0xFFC0392B, true, d);
        addText(body, GuideContent.installNotice(), 12.5f, 0xFF6B7785, false, d);

        AlertDialog.Builder b = new AlertDialog.Builder(act)
            .setTitle(I18n.t(GuideContent.appName(act)) + I18n.t(" 使用说明书"))
            .setView(scroll(act, body))
            .setCancelable(!force)
            // 确认：记下已读；回调放到 onDismiss 里，等弹窗真正关掉后再走下一步
            .setPositiveButton(I18n.t("我已阅读"), (dd, w) -> {
                prefs(act).edit().putBoolean(KEY_READ, true).apply();
                confirmed[0] = true;
            })
            // 「功能说明」在下面重新绑定，点了不关说明书
            .setNeutralButton(I18n.t("功能说明"), null)
            .setOnDismissListener(dd -> {
                // The reference is cleared only if it still points at this dialog, so dismissing
                // an older dialog cannot untrack a newer one.
                if (cur.get() == dd) cur = new WeakReference<>(null);
                // switching is checked first, so a language change is never taken as a
                // confirmation or a close. The reopened guide starts with fresh flags.
                if (switching[0]) {
                    show(act, force, onClose, onRead);
                } else if (confirmed[0]) {
                    if (onRead != null) onRead.run();
                } else if (onClose != null) {
                    onClose.run();
                }
            });

        try {
            // showDlg creates, shows, translates and hardens the dialog. If it throws, the failure
            // is only noted, nothing is tracked, and no callback runs.
            AlertDialog dlg = I18n.showDlg(b);
            holder[0] = dlg;
            track(act, dlg);
            View nb = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (nb != null) nb.setOnClickListener(v -> showProtections(act));
        } catch (Throwable t) {
            CrashGuard.note("GuideDialog.show", t);
        }
    }

    /** 「功能说明」页：防护功能清单，叠在说明书上方，点「返回」回到说明书。 */
    private static void showProtections(Activity act) {
        // The feature page is stacked on top of the guide, and closing it with its button returns
        // to the guide underneath.
        if (act == null || act.isFinishing()) return;
        final int d = dp(act);
        GuideContent.Item[] items = GuideContent.protections();
        LinearLayout body = column(act);
        addText(body, GuideContent.functionsIntro(), 13.5f, 0xFF1A2233, false, d);
        // The header is built from three parts, the title prefix, the item count and a translated
        // suffix. With 12 items it reads protectionsTitle() + "12" + t(" 项）").
        addHeader(body, GuideContent.protectionsTitle() + items.length + I18n.t(" 项）"), d);
        addItems(body, items, d);
        try {
            // The returned dialog is not tracked, so isShowing keeps describing the guide beneath
            // it.
            I18n.showDlg(new AlertDialog.Builder(act)
                .setTitle(I18n.t("功能说明"))
                .setView(scroll(act, body))
                .setPositiveButton(I18n.t("返回"), null));
        } catch (Throwable t) {
            CrashGuard.note("GuideDialog.showProtections", t);
        }
    }

    /**
     * 显示免责声明。「我已阅读并同意」记下同意并回调 onAgree；
     * 「不同意」退出应用；其它方式关闭时回调 onClose（可为 null）。
     */
    public static void showDisclaimer(final Activity act, final Runnable onClose,
                                      final Runnable onAgree) {
        if (act == null || act.isFinishing()) return;
        final int d = dp(act);
        final boolean[] agreed = new boolean[]{false};

        LinearLayout body = column(act);
        addText(body, GuideContent.disclaimerIntro(), 13.5f, 0xFF1A2233, false, d);
        addItems(body, GuideContent.disclaimer(), d);
        addText(body, GuideContent.disclaimerFooter(), 14f, 0xFFC0392B, true, d);

        AlertDialog.Builder b = new AlertDialog.Builder(act)
            .setTitle(I18n.t("免责声明"))
            .setView(scroll(act, body))
            .setCancelable(false)
            .setPositiveButton(I18n.t("我已阅读并同意"), (dd, w) -> {
                prefs(act).edit().putBoolean(KEY_DISCLAIMER, true).apply();
                agreed[0] = true;
            })
            // 不同意：停止使用，离开应用
            .setNegativeButton(I18n.t("不同意"), (dd, w) -> act.finishAffinity())
            .setOnDismissListener(dd -> {
                if (cur.get() == dd) cur = new WeakReference<>(null);
                if (agreed[0]) {
                    if (onAgree != null) onAgree.run();
                } else if (onClose != null) {
                    onClose.run();
                }
            });
        try {
            // As in show, a failure is only noted and no callback runs.
            track(act, I18n.showDlg(b));
        } catch (Throwable t) {
            CrashGuard.note("GuideDialog.showDisclaimer", t);
        }
    }

    // ===== 细节 =====

    private static void track(Activity act, Dialog dlg) {
        // Only the most recent guide or disclaimer is remembered. Showing one replaces whatever
        // was tracked before.
        cur = new WeakReference<>(dlg);
        curAct = new WeakReference<>(act);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static int dp(Activity act) {
        // Gives pixels per dp rounded to the nearest whole number, never below 1. A density of
        // 2.625 gives 3, and 0.75 gives 1.
        return Math.max(1, (int) (act.getResources().getDisplayMetrics().density + 0.5f));
    }

    private static LinearLayout column(Activity act) {
        int d = dp(act);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(d * 22, d * 8, d * 22, d * 8);
        return col;
    }

    private static ScrollView scroll(Activity act, View content) {
        ScrollView sv = new ScrollView(act);
        sv.addView(content);
        return sv;
    }

    private static void addText(LinearLayout col, String s, float size, int color,
                                boolean bold, int d) {
        TextView tv = new TextView(col.getContext());
        tv.setText(s);
        tv.setTextSize(size);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        // Adds 3dp of extra space between wrapped lines while keeping the normal line height
        // multiplier.
        tv.setLineSpacing(d * 3, 1f);
        tv.setPadding(0, d * 6, 0, d * 6);
        col.addView(tv);
    }

    private static void addHeader(LinearLayout col, String s, int d) {
        TextView tv = new TextView(col.getContext());
        tv.setText(s);
        tv.setTextSize(15.5f);
        tv.setTextColor(0xFF0F2A4A);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, d * 14, 0, d * 4);
        col.addView(tv);
    }

    private static void addItems(LinearLayout col, GuideContent.Item[] items, int d) {
        // Each item adds two views, a bold title followed by a smaller grey description.
        for (GuideContent.Item it : items) {
            TextView t = new TextView(col.getContext());
            t.setText(it.title);
            t.setTextSize(14f);
            t.setTextColor(0xFF1A2233);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setPadding(0, d * 8, 0, d * 2);
            col.addView(t);
            TextView s = new TextView(col.getContext());
            s.setText(it.desc);
            s.setTextSize(13f);
            s.setTextColor(0xFF4A5565);
            s.setLineSpacing(d * 3, 1f);
            col.addView(s);
        }
    }
}
