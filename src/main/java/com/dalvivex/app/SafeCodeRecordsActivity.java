/*
 * Lists the activation-code records stored on this device, lets the user filter them and then
 * view, copy, share or delete single entries, and exports the filtered set as a gallery PNG, a
 * shared PDF or a clipboard text table. On each resume, reload copies every record into all,
 * applyFilter rebuilds shown from the search box, and renderList redraws the rows from shown. That
 * chain is the one path from storage to screen. All three bulk actions work on shown, not all. On
 * Android 9 and below the PNG export may first request a storage permission and then resume
 * through pendingExport.
 */
package com.dalvivex.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 已发出的激活码记录列表页。
 *
 * ✅ 展示：每一行 = 「生成时间 + 激活码 + 授权标签」，等宽字体；
 * ✅ 交互：
 *      - 单击一行 → 弹窗说明这个码的情况，并提供：复制 / 分享；
 *      - 长按一行 → 直接复制该码到剪贴板；
 *      - 每行下方「删除这条」→ 确认后删除本机留档；
 *      - 顶部搜索框：按码或生成时间关键词筛选；
 *      - 底部三个键：导出图片（写入相册 Pictures/密盾激活码/）、导出PDF、复制文本表格。
 */
public class SafeCodeRecordsActivity extends AppCompatActivity {

    /**
     * Used both as the MediaStore relative-path segment under Pictures and as the legacy directory
     * name, so both export paths write to the same folder.
     */
    private static final String SAFE_DIR = "密盾激活码"; // 相册里导出图所在的子目录名

    private LinearLayout list;
    private TextView tvCount, tvEmpty;
    private EditText etQuery;

    /**
     * Filled in storage order by reload; each entry is a raw record string that
     * RecordsExporter.split breaks into the time at index 0 and the code at index 1.
     */
    private final List<String> all = new ArrayList<>(); // 全部存档（新在前）
    /**
     * Always a subset of all in the same order, rebuilt from scratch by every applyFilter call.
     */
    private final List<String> shown = new ArrayList<>(); // 搜索筛过之后被展示（也是三个导出/复制按钮的作用对象）

    // 等写存储权限授予后要补做的动作（通常是「导出图片」），在 onRequestPermissionsResult 里取出执行
    private Runnable pendingExport;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before the activity is built, so its resources follow the
        // language chosen through I18n.
        super.attachBaseContext(I18n.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 这页面里有完整激活码，全程防截屏+最近任务隐藏
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // I18n.applyToActivity runs after setContentView, once the layout's views exist.
        setContentView(R.layout.activity_safe_code_records);
        I18n.applyToActivity(this);

        list = findViewById(R.id.recordsList);
        tvCount = findViewById(R.id.tvRecordsCount);
        tvEmpty = findViewById(R.id.tvRecordsEmpty);
        etQuery = findViewById(R.id.etRecordsQuery);

        findViewById(R.id.btnRecordsBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnRecExportImg).setOnClickListener(v -> exportImage());
        findViewById(R.id.btnRecExportPdf).setOnClickListener(v -> exportPdf());
        findViewById(R.id.btnRecCopyText).setOnClickListener(v -> copyText());

        // 搜索：打字就筛
        etQuery.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Filtering runs after every edit, so the count line and the rows always match the
            // current query.
            @Override public void afterTextChanged(Editable s) { applyFilter(); }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading in onResume rather than onCreate picks up records added elsewhere when the
        // user comes back to this page.
        reload();
    }

    /** 重读存档（新在前），然后走一遍筛选渲染 */
    private void reload() {
        all.clear();
        all.addAll(SafeCode.loadRecords(this));
        applyFilter();
    }

    /** 按搜索框关键词筛出要展示的；空串显示全部，否则按码或时间子串匹配（忽略横线、空格和码的大小写） */
    private void applyFilter() {
        String q = etQuery.getText() == null ? "" : etQuery.getText().toString();
        // Example: typing "ab-12 " gives the key "AB12", which matches a code "ab12-cd34" because
        // that code becomes "AB12CD34" once its dashes are stripped and it is uppercased.
        String key = q.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT);
        shown.clear();
        for (String entry : all) {
            // An empty key keeps every entry, so clearing the box restores the full list.
            if (key.isEmpty()) { shown.add(entry); continue; }
            String[] p = RecordsExporter.split(entry);
            String code = p[1].replace("-", "").toUpperCase(Locale.ROOT);
            // Times only lose their dashes and keep their case, while the key was uppercased; a
            // time matches when its dash-free form contains the key.
            String time = p[0].replace("-", "");
            if (code.contains(key) || time.contains(key)) shown.add(entry);
        }
        renderList();
    }

    /** 渲染全部可见记录：每行是「生成时间 + 激活码 + 标签」的文本块，下方是删除键 */
    private void renderList() {
        // 顶部提示：共多少条（新在前）；搜索框有字时顺带提示在筛
        float dp = getResources().getDisplayMetrics().density;
        // Ten density-independent pixels in real pixels, truncated; at density 2.5 this is 25 px.
        int pad = (int) (10 * dp);
        // With text in the box the line shows the filtered count and the total; otherwise it shows
        // only the total.
        if (etQuery.getText() != null && etQuery.getText().length() > 0) {
            tvCount.setText(I18n.t("筛出 ") + shown.size() + I18n.t(" 条 · 共 ") + all.size() + I18n.t(" 条"));
        } else {
            tvCount.setText(I18n.t("共 ") + all.size() + I18n.t(" 条 · 新生成的排在最上面"));
        }
        // The empty hint follows all, not shown, so a query that matches nothing shows an empty
        // list without the hint.
        tvEmpty.setVisibility(all.isEmpty() ? View.VISIBLE : View.GONE);
        // Rows are rebuilt from scratch on every filter or delete.
        list.removeAllViews();
        for (String entry : shown) {
            final String[] p = RecordsExporter.split(entry);
            final String code = p[1];
            final String tag = tagOf(code);
            // 每行 = [码块 + 下方删除]，纵向排开；码块点开/长按，删除靠右对齐
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(pad, pad, pad, pad);

            TextView tv = new TextView(this);
            tv.setText(p[0] + "\n" + code + "\n" + tag);
            tv.setTextSize(13.5f);
            tv.setTextColor(0xFF1F2937);
            tv.setTypeface(Typeface.MONOSPACE);
            tv.setLineSpacing(2, 1.0f);
            tv.setPadding(pad, pad, pad, pad);
            tv.setBackgroundResource(R.drawable.no_copy_bg);

            // Each listener captures its own entry and code, so a tap acts on that row even after
            // shown is rebuilt.
            tv.setOnClickListener(v -> showDetail(entry));
            // Returning true consumes the long press, so no ordinary click follows it.
            tv.setOnLongClickListener(v -> { copy(code, I18n.t("已复制该码")); return true; });

            TextView tvDel = new TextView(this);
            tvDel.setText(I18n.t("🗑 删除这条"));
            tvDel.setTextSize(12f);
            tvDel.setTextColor(0xFFB91C1C);
            tvDel.setPadding(pad, pad / 2, pad, pad / 2);
            tvDel.setGravity(Gravity.END);
            tvDel.setOnClickListener(v -> confirmDelete(entry));

            row.addView(tv);
            row.addView(tvDel);
            list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /** 这个码按约定解析出的授权标签（纯展示） */
    static String tagOf(String code) {
        // A positive day count takes precedence; otherwise an expiry of 0 reads as permanent, a
        // negative one as invalid, a past timestamp as expired, and anything later as valid until
        // that date.
        int days = SafeCode.durationDaysOf(code);
        if (days > 0) return I18n.t("授权 ") + days + I18n.t(" 天（激活后起算）");
        long exp = SafeCode.expiryOf(code);
        if (exp == 0) return I18n.t("永久有效");
        if (exp < 0) return I18n.t("无效码");
        if (exp < System.currentTimeMillis()) return I18n.t("已于 ") + SafeCode.fmtExpiry(exp) + I18n.t(" 到期");
        return I18n.t("有效期至 ") + SafeCode.fmtExpiry(exp);
    }

    /** 单击一行：弹窗说明「这个码什么情况、对方怎么激活」+ 复制 / 分享 */
    private void showDetail(String entry) {
        final String[] p = RecordsExporter.split(entry);
        final String code = p[1];
        // The dialog repeats the code, its creation time and the same tag the list row shows.
        String msg = I18n.t("激活码：\n\n    ") + code + "\n\n"
                + I18n.t("生成时间：") + p[0] + "\n"
                + I18n.t("授权情况：") + tagOf(code) + "\n\n"
                + I18n.t("对方装好 App，在激活页输入此码即可激活。");
        I18n.showDlg(new AlertDialog.Builder(this)
                .setTitle(I18n.t("激活码详情"))
                .setMessage(msg)
                .setPositiveButton(I18n.t("复制"), (d, w) -> copy(code, I18n.t("已复制该码")))
                .setNeutralButton(I18n.t("分享"), (d, w) -> share(code))
                .setNegativeButton(I18n.t("关闭"), null));
    }

    /** 删除这条存档记录（不撤销授权——码本身仍有效；弹窗里讲明白） */
    private void confirmDelete(String entry) {
        I18n.showDlg(new AlertDialog.Builder(this)
                .setTitle(I18n.t("删除这条记录？"))
                .setMessage(I18n.t("只删本机的这条留档。\n这个码本身仍然有效，已发出去照样能激活。"))
                .setPositiveButton(I18n.t("删除"), (d, w) -> {
                    SafeCode.removeRecord(this, entry);
                    // List.remove drops only the first string equal to entry, so other identical
                    // entries stay in memory.
                    all.remove(entry);
                    // Rebuilding through applyFilter instead of reload keeps the current query and
                    // skips rereading storage.
                    applyFilter();
                    toast(I18n.t("已删除这条记录"));
                })
                .setNegativeButton(I18n.t("取消"), null));
    }

    // ================= 三个底部按键的实现 =================

    /** 导出图片：把展示中的记录渲染成图 → 写入相册 Pictures/密盾激活码/ */
    private void exportImage() {
        // At least one visible record is needed; the check runs again when the permission callback
        // calls this method a second time.
        if (shown.isEmpty()) { toast(I18n.t("暂无记录可导出")); return; }
        // Android 9 及以下写相册要 WRITE_EXTERNAL_STORAGE（Android 10+ 走 MediaStore 不用），在此处请求
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // 待恢复的是「导出图片」本身；等 onRequestPermissionsResult 取出执行
            this.pendingExport = this::exportImage;
            // Request code 1002 must match the check in onRequestPermissionsResult, which runs
            // pendingExport once the permission is granted.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
            return;
        }
        final List<String> snapshot = new ArrayList<>(shown); // 快照，防后台线程时被刷新改了
        // The bitmap is drawn on the UI thread before the thread starts; only the write to storage
        // happens in the background.
        final android.graphics.Bitmap bmp = RecordsExporter.renderBitmap(snapshot);
        new Thread(() -> {
            // The millisecond timestamp keeps file names distinct between exports.
            final boolean ok = writeBitmapToGallery(bmp, "safecode_" + System.currentTimeMillis() + ".png");
            // The result is posted back to the UI thread and reports the snapshot's size, which
            // can differ from shown if the user has filtered meanwhile.
            runOnUiThread(() -> toast(ok
                    ? I18n.t("已导出 ") + snapshot.size() + I18n.t(" 条到相册（Pictures/") + I18n.dirLabel(SAFE_DIR) + "）"
                    : I18n.t("导出失败")));
        }).start();
    }

    /** 导出PDF：在后台生成到缓存目录，经 FileProvider 从系统分享面板发出去 */
    private void exportPdf() {
        if (shown.isEmpty()) { toast(I18n.t("暂无记录可导出")); return; }
        // Copying shown fixes the background thread's input while the UI keeps filtering.
        final List<String> snapshot = new ArrayList<>(shown);
        new Thread(() -> {
            File f = null;
            // Any rendering failure is logged and leaves f null, which the UI-thread check below
            // turns into a failure toast.
            try { f = RecordsExporter.renderPdf(getCacheDir(), snapshot); }
            catch (Throwable t) { CrashGuard.note("recordsExportPdf", t); }
            final File pdf = f;
            runOnUiThread(() -> {
                if (pdf == null || !pdf.exists()) { toast(I18n.t("PDF 生成失败，请改用导出图片")); return; }
                try {
                    // getUriForFile throws when no FileProvider is declared with this authority or
                    // the cache path is not configured for it, which lands in the catch below.
                    Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pdf);
                    Intent si = new Intent(Intent.ACTION_SEND);
                    si.setType("application/pdf");
                    si.putExtra(Intent.EXTRA_STREAM, uri);
                    si.putExtra(Intent.EXTRA_SUBJECT, I18n.t("密盾 · 激活码记录表"));
                    // The read grant lets the receiving app open the content URI without any
                    // storage permission of its own.
                    si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(si, I18n.t("分享 PDF")));
                } catch (Throwable t) {
                    CrashGuard.note("recordsSharePdf", t);
                    toast(I18n.t("PDF 已生成，但系统分享面板打不开"));
                }
            });
        }).start();
    }

    /** 一键复制：把展示中的记录做成纯文本表格（含表头）塞进剪贴板 */
    private void copyText() {
        if (shown.isEmpty()) { toast(I18n.t("暂无记录可复制")); return; }
        // The table is built from the live shown list on the UI thread, so no snapshot is needed
        // here.
        copy(RecordsExporter.tableText(shown),
                I18n.t("已复制 ") + shown.size() + I18n.t(" 行表格（含表头），可直接粘贴"));
    }

    /** 把文本拷进系统剪贴板（长按一行的快捷复制、详情弹窗的「复制」、批量表复制共用） */
    private void copy(String text, String okMsg) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // A missing clipboard service ends in a hint instead of a crash.
        if (cm == null) { toast(I18n.t("复制失败，请用导出图片")); return; }
        cm.setPrimaryClip(ClipData.newPlainText("qr-codes", text));
        toast(okMsg);
    }

    /** 走系统分享面板单独分享一条码（文案里带说明：装好 App，在激活页输入即可激活） */
    private void share(String code) {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT,
                I18n.t("【密盾 · 激活码】\n") + code + "\n\n" +
                I18n.t("安装 App 后，在激活页输入此码即可激活使用。"));
        // A failure to start the chooser ends in a toast instead of a crash.
        try { startActivity(Intent.createChooser(it, I18n.t("分享激活码"))); }
        catch (Throwable t) { toast(I18n.t("没有可用的分享渠道")); }
    }

    // ================= 相册相关 =================

    /** 把 Bitmap 作为 PNG 写入相册（Pictures/密盾激活码/），API 版本自适应 */
    private boolean writeBitmapToGallery(android.graphics.Bitmap bmp, String fileName) {
        java.io.OutputStream os = null;
        try {
            // On Android 10 and later the image goes through MediaStore with a relative path and
            // needs no storage permission; earlier versions write straight into the public
            // Pictures folder, which is why exportImage asks for the permission there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/" + SAFE_DIR);
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // A null URI from insert means no row was created, so nothing is written.
                if (uri == null) return false;
                os = getContentResolver().openOutputStream(uri);
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), SAFE_DIR);
                // The folder is created on the first export; if mkdirs fails the write is
                // abandoned.
                if (!dir.exists() && !dir.mkdirs()) return false;
                os = new java.io.FileOutputStream(new File(dir, fileName));
            }
            if (os == null) return false;
            // PNG is lossless, so the quality value 100 does not change the output.
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            // Success only means the stream was written and flushed without an exception; any
            // exception returns false.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The stream is closed on every path once it has been opened.
            if (os != null) try { os.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1002) {
            // The pending action is taken and cleared before it runs, so a later callback cannot
            // replay it and exportImage can set it again if needed.
            Runnable r = this.pendingExport; this.pendingExport = null;
            // Only the first result is checked because only one permission is requested; a denial,
            // an empty result from a cancelled request or a missing pending action all end in the
            // refusal toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && r != null) r.run();
            else toast(I18n.t("没有写相册权限，无法导出"));
        }
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
}
