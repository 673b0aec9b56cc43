/*
 * Screen for the device owner that creates activation codes, keeps a record list on this device,
 * exports those records and sets the two trial limits. Generation runs askGenKey → showPlanPicker
 * → chooseCount → (askCustomCount) → genBatch. genBatch stores each code through SafeCode and
 * prepends it to the in-memory records, then render rebuilds the rows and the trial-limit lines.
 * The static sGenKeyUnlocked flag is the shared gate: once set, later gated actions skip the key
 * dialog until the finish button, onDestroy or clearGenKeySession resets it. Gallery exports on
 * Android 9 and below wait for the storage permission and are replayed from pendingExport.
 */
package com.dalvivex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 设备所有者的激活码生成页：列表显示本机所有生成记录，长按复制，点 🗑 可单独删（不影响码的有效性）；
 *  每次生成自动入本机记录；可导出为相册图片、PDF 或表格文本。 */
public class SafeCodeAdminActivity extends AppCompatActivity {

 /** 本会话是否已通过生成密钥校验；完结或页面销毁时重置。 */
 private static boolean sGenKeyUnlocked = false;
 /** 批量生成可选的数量预设。 */
 private static final int[] COUNT_PRESETS = {1, 5, 10, 20, 50};
 /** 导出图片所在的相册子目录名。 */
 private static final String SAFE_DIR = "密盾激活码";
 /** 写存储权限授予后回放的图片导出动作。 */
 private Runnable pendingExport;
 /**
  * Formats the timestamp that starts each record line; the format has minute precision, so codes
  * made within the same minute share a time.
  */
 private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
 /**
  * Each entry is "time\tcode", newest first; it mirrors what SafeCode stores and is replaced from
  * SafeCode.loadRecords on create and after a clear-all.
  */
 private List<String> records = new ArrayList<>();
 private LinearLayout codeList;

 /**
  * Wraps the base context with I18n before the activity uses it, so resources and text follow the
  * app's chosen language.
  */
 @Override protected void attachBaseContext(Context base) { super.attachBaseContext(I18n.wrap(base)); }

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // 防截屏/录屏。
  getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
   android.view.WindowManager.LayoutParams.FLAG_SECURE);
  // The layout must be set before findViewById below, and before I18n.applyToActivity can walk the
  // views.
  setContentView(R.layout.safe_code_admin);
  I18n.applyToActivity(this);

  codeList = findViewById(R.id.safeCodeList);
  // Records are loaded before render so the first draw already shows the stored list.
  records = SafeCode.loadRecords(this);

  findViewById(R.id.btnGenSafeCode).setOnClickListener(v -> genOne());
  findViewById(R.id.btnExportCodes).setOnClickListener(v -> exportAll());
  findViewById(R.id.btnClearCodes).setOnClickListener(v -> confirmClearAll());
  // Both limit editors go through the same key gate as generation, so one successful key entry
  // unlocks all three actions.
  findViewById(R.id.btnAdjustTrialLimit).setOnClickListener(v -> askGenKey(this::adjustTrialLimit));
  findViewById(R.id.btnAdjustScanTrialLimit).setOnClickListener(
   v -> askGenKey(this::adjustScanTrialLimit));
  findViewById(R.id.btnOwnerFinish).setOnClickListener(v -> {
   // The flag is static and survives across instances in the process, so it must be cleared
   // explicitly here.
   sGenKeyUnlocked = false; // 完结时收回生成密钥的放行
   // CLEAR_TASK with NEW_TASK drops this screen and everything under it, so Back cannot return to
   // the unlocked admin page.
   startActivity(new Intent(this, LockActivity.class)
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
   finish();
  });
  findViewById(R.id.btnOpenRecords).setOnClickListener(v ->
   startActivity(new Intent(this, SafeCodeRecordsActivity.class)));
  render();
 }

 /** 生成流程：先过生成密钥门禁，再选授权时长（永久/半年/一年），再选数量。 */
 private void genOne() {
  // The plan picker opens only after the key check passes, or right away if this session is
  // already unlocked.
  askGenKey(() -> showPlanPicker());
 }

 /** 重锁生成密钥门禁。 */
 public static void clearGenKeySession() { sGenKeyUnlocked = false; }
 /**
  * onDestroy also runs when the activity is recreated, for example on rotation, so the key must be
  * entered again after that.
  */
 @Override protected void onDestroy() { super.onDestroy(); sGenKeyUnlocked = false; }

 /** 生成密钥门禁：校验通过后本会话免再输，执行 onUnlocked；错误或已锁定时只 toast。 */
 private void askGenKey(Runnable onUnlocked) {
  // Already unlocked: run the action directly with no dialog.
  if (sGenKeyUnlocked) { onUnlocked.run(); return; }
  final EditText ev = new EditText(this);
  ev.setSingleLine(true);
  ev.setHint(I18n.t("请输入生成密钥"));
  // VISIBLE_PASSWORD with NO_SUGGESTIONS keeps the keyboard from suggesting or learning the key
  // while still showing the typed text.
  ev.setInputType(android.text.InputType.TYPE_CLASS_TEXT
   | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
   | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
  // Converts 16 dp to pixels; at density 2.0 this gives 32 px at the sides and 16 px at the top
  // and bottom.
  int pad = (int) (16 * getResources().getDisplayMetrics().density);
  ev.setPadding(pad, pad / 2, pad, pad / 2);
  // 已锁定时先提示剩余分钟数。
  SafeCode.GenCheck info = SafeCode.checkGenKey(this, "");
  // Minutes are lockRemainMs / 60000 + 1, so 90000 ms shows 2 and 30000 ms shows 1; the dialog is
  // not shown while locked.
  if (info.isLocked()) { toast(I18n.t("生成已锁定，请 ") + (info.lockRemainMs / 60000 + 1) + I18n.t(" 分钟后再试")); return; }

  I18n.showDlg(new AlertDialog.Builder(this)
   .setTitle(I18n.t("生成激活码 · 需要密钥"))
   .setMessage(I18n.t("此操作仅限设备所有者。\n输入错误 3 次将锁定 5 分钟。"))
   .setView(ev)
   .setPositiveButton(I18n.t("确认"), (d, w) -> {
    // A null editable is checked as an empty key instead of failing.
    SafeCode.GenCheck r = SafeCode.checkGenKey(this, ev.getText() == null ? "" : ev.getText().toString());
    // The lock is checked before ok, so the attempt that triggers the lock reports the lock rather
    // than the attempts left.
    if (r.isLocked()) { toast(I18n.t("密钥错误次数过多，已锁定 5 分钟")); return; }
    if (!r.ok) { toast(I18n.t("生成密钥不正确，还可尝试 ") + r.failsLeft + I18n.t(" 次")); return; }
    // Set only after a good key, before running the action, so any nested gated call inside it
    // passes straight through.
    sGenKeyUnlocked = true; // 本会话后续操作免再输密钥
    onUnlocked.run();
   })
   .setNegativeButton(I18n.t("取消"), null));
 }

 private void showPlanPicker() {
  String[] items = {I18n.t("永久有效"), I18n.t("半年（6 个月）"), I18n.t("一年（12 个月）")};
  I18n.showDlg(new AlertDialog.Builder(this)
   .setTitle(I18n.t("选择授权时长"))
   .setItems(items, (d, which) -> chooseCount(which))
   .setNegativeButton(I18n.t("取消"), null));
 }

 /** 时长选好后选数量：预设档位或自定义。 */
 private void chooseCount(int planIdx) {
  // Index 0 is perpetual and 1 is half a year; any other index, in practice 2, is one year.
  final SafeCode.Plan plan = planIdx == 0 ? SafeCode.Plan.PERPETUAL
   : planIdx == 1 ? SafeCode.Plan.HALF_YEAR : SafeCode.Plan.ONE_YEAR;
  String[] items = {I18n.t("1 枚（单个）"), I18n.t("5 枚"), I18n.t("10 枚"), I18n.t("20 枚"),
   I18n.t("50 枚"), I18n.t("自定义数量…")};
  I18n.showDlg(new AlertDialog.Builder(this)
   .setTitle(I18n.t("选择生成数量"))
   .setItems(items, (d, which) -> {
    // Indices 0 to 4 map to COUNT_PRESETS (1, 5, 10, 20, 50); index 5, the last item, opens the
    // custom input.
    if (which < COUNT_PRESETS.length) genBatch(plan, COUNT_PRESETS[which]);
    else askCustomCount(plan);
   })
   .setNegativeButton(I18n.t("取消"), null));
 }

 /** 自定义数量：弹输入框，1~100 枚。 */
 private void askCustomCount(final SafeCode.Plan plan) {
  final EditText ev = new EditText(this);
  ev.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
  ev.setHint("1 ~ 100");
  int pad = (int) (16 * getResources().getDisplayMetrics().density);
  ev.setPadding(pad, pad / 2, pad, pad / 2);
  I18n.showDlg(new AlertDialog.Builder(this)
   .setTitle(I18n.t("自定义数量"))
   .setMessage(I18n.t("一次最多生成 100 枚。"))
   .setView(ev)
   .setPositiveButton(I18n.t("生成"), (d, w) -> {
    String s = ev.getText() == null ? "" : ev.getText().toString().trim();
    int n = -1;
    // Unparsable or empty input leaves n at -1, which the range check below rejects.
    try { n = Integer.parseInt(s); } catch (Exception ignored) {}
    if (n < 1 || n > 100) { toast(I18n.t("数量需在 1 ~ 100 之间")); return; }
    genBatch(plan, n);
   })
   .setNegativeButton(I18n.t("取消"), null));
 }

 /** 一次生成 count 枚同档位授权码，全部入本机记录；单枚弹单码对话框，多枚弹汇总对话框。 */
 private void genBatch(SafeCode.Plan plan, int count) {
  List<String> codes = new ArrayList<>(count);
  // One timestamp is taken for the whole batch, so every code in it gets the same time.
  String ts = fmt.format(new Date());
  for (int i = 0; i < count; i++) {
   String code = SafeCode.generateWithTrial(this, plan);
   codes.add(code);
   // Each code is stored as soon as it is made, so earlier codes in a batch are already kept if a
   // later step fails.
   SafeCode.addRecord(this, ts, code);
   // Inserting at index 0 puts the newest first: in a batch of three, the third code ends up on
   // top and the first is third.
   records.add(0, ts + "\t" + code);
  }
  // Redraw before the dialog so the list behind it already shows the new rows.
  render();
  // count is at least 1 on every path that reaches here, so codes.get(0) has an element.
  if (count == 1) showOneDialog(codes.get(0));
  else showBatchDialog(codes);
 }

 private void copyToClipboard(String code) {
  ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
  if (cm != null) { cm.setText(code); toast(I18n.t("已复制")); }
  else toast(I18n.t("复制失败，请用导出图片"));
 }

 /** 单枚生成：展示码 + 复制/分享/导出。 */
 private void showOneDialog(String code) {
  // An expiry of 0 means a perpetual code; the dialog text below switches on that.
  long exp = SafeCode.expiryOf(code);
  I18n.showDlg(new AlertDialog.Builder(this)
   .setTitle(I18n.t("激活码已生成"))
   .setMessage(new StringBuilder()
    .append(I18n.t("授权码：\n\n    ")).append(code).append("\n\n")
    .append(I18n.t("授权时长：")).append(SafeCodeRecordsActivity.tagOf(code)).append("\n\n")
    .append(I18n.t("把这个码发给被授权的人。\n"))
    .append(I18n.t("对方装好 App，在激活页输入此码即可激活。\n\n"))
    .append("· ").append(I18n.t(exp == 0 ? "本码永久有效" : "本码到期后无法再激活，续期需发新码"))
    .append("；\n").append(I18n.t("· 换手机、重装后用同一个码再次激活"))
    .append(exp == 0 ? "" : I18n.t("，剩余时长不变")).append("；\n")
    .append(I18n.t("· 已自动存入本机记录（不手动删就一直在）；\n"))
    .append(I18n.t("· 删记录不影响已发出码的有效性。")).toString())
   .setPositiveButton(I18n.t("复制此码"), (d, w) -> copyToClipboard(code))
   .setNeutralButton(I18n.t("分享此码"), (d, w) -> shareCode(code))
   .setNegativeButton(I18n.t("导出此码"), (d, w) -> exportRecords(buildOne(code))));
 }

 /** 批量汇总：显示授权时长与码清单，可逐枚分享、导出图片或复制全部。 */
 private void showBatchDialog(final List<String> codes) {
  StringBuilder body = new StringBuilder();
  body.append(I18n.t("授权时长：")).append(SafeCodeRecordsActivity.tagOf(codes.get(0))).append("\n"); // 同次同档，取首枚即可
  body.append(I18n.t("共 ")).append(codes.size())
   .append(I18n.t(" 枚，已存入本机记录：\n\n"));
  for (int i = 0; i < codes.size(); i++) {
   body.append(i + 1).append(". ").append(codes.get(i)).append("\n");
  }
  body.append(I18n.t("\n· 逐枚分享：把不同码发给不同的人；\n"))
   .append(I18n.t("· 导出全部：渲染成一张图存相册，留档用；\n"))
   .append(I18n.t("· 复制全部：整批粘到别处再逐发。"));
  I18n.showDlg(new AlertDialog.Builder(this)
   .setTitle(I18n.t("已生成 ") + codes.size() + I18n.t(" 枚授权码"))
   .setMessage(body.toString())
   .setPositiveButton(I18n.t("逐枚分享"), (d, w) -> pickOneToShare(codes))
   .setNeutralButton(I18n.t("导出全部(图片)"), (d, w) -> exportRecords(buildMany(codes)))
   .setNegativeButton(I18n.t("复制全部"), (d, w) -> {
    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    if (cm != null) {
     StringBuilder all = new StringBuilder();
     // Codes are joined with newlines and no trailing newline, for example "A\nB\nC" for three
     // codes.
     for (int i = 0; i < codes.size(); i++) { if (i > 0) all.append("\n"); all.append(codes.get(i)); }
     cm.setPrimaryClip(ClipData.newPlainText("qr-codes", all.toString()));
     toast(I18n.t("已复制 ") + codes.size() + I18n.t(" 枚，可直接粘贴分发"));
    } else toast(I18n.t("复制失败，请用导出图片"));
   }));
 }

 /** 从一批码里挑一枚分享。 */
 private void pickOneToShare(List<String> codes) {
  String[] items = new String[codes.size()];
  // Items show only their position ("No. n"), and the chosen index maps straight back to
  // codes.get(which).
  for (int i = 0; i < codes.size(); i++) items[i] = I18n.t("第 ") + (i + 1) + I18n.t(" 枚");
  I18n.showDlg(new AlertDialog.Builder(this)
   .setTitle(I18n.t("选择要分享的码"))
   .setItems(items, (d, which) -> shareCode(codes.get(which)))
   .setNegativeButton(I18n.t("取消"), null));
 }

 /** 把本批码转成带时间戳的导出行。 */
 private List<String> buildMany(List<String> codes) {
  List<String> out = new ArrayList<>(codes.size());
  // These lines get the current time at export, which can differ from the time stored in the
  // records.
  String ts = fmt.format(new Date());
  for (String c : codes) out.add(ts + "\t" + c);
  return out;
 }

 /** 通过系统分享面板发送激活码文本。 */
 private void shareCode(String code) {
  Intent si = new Intent(Intent.ACTION_SEND);
  si.setType("text/plain");
  si.putExtra(Intent.EXTRA_TEXT, I18n.t("【密盾 · 激活码】\n") + code + "\n\n"
   + I18n.t("安装 App 后，在激活页输入此码即可激活使用。"));
  // createChooser always shows the picker; if no app handles the intent, the error becomes a toast
  // instead of a crash.
  try { startActivity(Intent.createChooser(si, I18n.t("分享激活码"))); }
  catch (Throwable t) { toast(I18n.t("没有可用的分享渠道")); }
 }

 /** 顶部"导出全部"：按钮弹出选项——相册图片 / PDF 文档 / 复制表格文本。 */
 private void exportAll() {
  // The guard runs before any dialog, so an empty list never offers export options.
  if (records.isEmpty()) { toast(I18n.t("暂无记录可导出")); return; }
  I18n.showDlg(new AlertDialog.Builder(this)
   .setTitle(I18n.t("导出 ") + records.size() + I18n.t(" 条记录"))
   .setItems(new String[]{
    I18n.t("① 导出表格图片（相册 PNG）"),
    I18n.t("② 导出 PDF 文档（可分享）"),
    I18n.t("③ 复制表格文本（粘贴即对齐）")},
    (d, which) -> {
     // Each option gets its own copy of records, so deleting or adding rows while an export runs
     // does not change what it exports.
     if (which == 0) exportRecords(new ArrayList<>(records));
     else if (which == 1) exportRecordsPdf(new ArrayList<>(records));
     else copyTableText(new ArrayList<>(records));
    })
   .setNegativeButton(I18n.t("取消"), null));
 }

 private List<String> buildOne(String code) {
  List<String> one = new ArrayList<>();
  one.add(fmt.format(new Date()) + "\t" + code);
  return one;
 }

 /** 渲染给定 records 为图片并存相册（前台 toast、后台写盘）。供单码/全部/导出记录复用。 */
 private void exportRecords(List<String> data) {
  // Shared entry for the single code, batch and full-list exports; an empty list stops here before
  // any permission request.
  if (data == null || data.isEmpty()) { toast(I18n.t("暂无记录可导出")); return; }
  // 权限前置：Android 9 及以下存相册需运行时写存储权限。
  // 记住动作，授权成功后回放。
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    && ContextCompat.checkSelfPermission(this,
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
   // The same data list is captured so that granting permission exports exactly what was asked
   // for.
   pendingExport = () -> exportRecords(data);
   // Request code 1001 is matched in onRequestPermissionsResult to replay pendingExport.
   requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
   return;
  }
  // The bitmap is rendered on the UI thread; only compressing and writing to disk move to the
  // worker thread.
  Bitmap bmp = RecordsExporter.renderBitmap(data);
  new Thread(() -> {
   // The millisecond timestamp gives each export its own file name, so repeated exports do not
   // clash.
   boolean ok = writeBitmapToGallery(this, bmp, SAFE_DIR, "safecode_" + System.currentTimeMillis() + ".png");
   // The result toast must be posted back to the UI thread because Toast cannot be shown from the
   // worker.
   runOnUiThread(() -> toast(ok ? I18n.t("已导出到相册（Pictures/")
    + I18n.dirLabel(SAFE_DIR) + "）" : I18n.t("导出失败")));
  }).start();
 }

 @Override
 public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
  super.onRequestPermissionsResult(requestCode, perms, results);
  if (requestCode == 1001) {
   // The pending action is taken and cleared before it runs, so a later result cannot replay it
   // again.
   Runnable act = pendingExport; pendingExport = null;
   // A denial, an empty result array or a missing action all end in the no-permission toast.
   if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && act != null) act.run();
   else toast(I18n.t("没有写相册权限，无法导出"));
  }
 }

 /** PDF 导出：后台生成文档到 cacheDir，前台通过 FileProvider content:// URI
  *  加读权限拉起系统分享面板。 */
 private void exportRecordsPdf(final List<String> data) {
  if (data == null || data.isEmpty()) { toast(I18n.t("暂无记录可导出")); return; }
  new Thread(() -> {
   File pdf = null;
   // Any failure in rendering, Throwable included, is logged and leaves pdf null, which the UI
   // step reports as failure.
   try { pdf = RecordsExporter.renderPdf(getCacheDir(), data); }
   catch (Throwable t) { CrashGuard.note("exportRecordsPdf", t); }
   // A final copy is needed because the lambda below cannot capture the reassigned pdf variable.
   final File out = pdf;
   runOnUiThread(() -> {
    if (out != null && out.exists()) {
     try {
      // The authority must match the FileProvider declared for the package with the
      // ".fileprovider" suffix, or getUriForFile throws and the catch below shows the toast.
      Uri uri = FileProvider.getUriForFile(
       this, getPackageName() + ".fileprovider", out);
      Intent si = new Intent(Intent.ACTION_SEND);
      si.setType("application/pdf");
      si.putExtra(Intent.EXTRA_STREAM, uri);
      si.putExtra(Intent.EXTRA_SUBJECT, I18n.t("密盾 · 激活码记录表"));
      si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(si, I18n.t("分享 PDF")));
     } catch (Throwable t) {
      CrashGuard.note("sharePdf", t);
      toast(I18n.t("PDF 已生成，但系统分享面板打不开"));
     }
    } else toast(I18n.t("PDF 生成失败，请改用表格图片"));
   });
  }).start();
 }

 /** 把记录以表格文本复制进剪贴板。 */
 private void copyTableText(List<String> data) {
  if (data == null || data.isEmpty()) { toast(I18n.t("暂无记录可复制")); return; }
  android.content.ClipboardManager cm = (android.content.ClipboardManager)
    getSystemService(Context.CLIPBOARD_SERVICE);
  if (cm != null) {
   // The clip gets the same "qr-codes" label as the batch copy, and its text comes from
   // RecordsExporter.tableText.
   cm.setPrimaryClip(android.content.ClipData.newPlainText("qr-codes", RecordsExporter.tableText(data)));
   toast(I18n.t("已复制 ") + data.size() + I18n.t(" 行表格（含表头），可直接粘贴分发"));
  } else toast(I18n.t("复制失败，请改用导出"));
 }

 /** 把 bmp 存成 PNG 到相册 Pictures/album/（照片隐藏也用它存进「密盾备份」）。 */
 static boolean writeBitmapToGallery(Context c, Bitmap bmp, String album, String name) {
  OutputStream os = null;
  try {
   // From Android 10 the image goes through MediaStore with a relative path, so no storage
   // permission or direct file path is needed.
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    ContentValues cv = new ContentValues();
    cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
    cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
    cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + album);
    Uri uri = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
    // A null insert result means MediaStore refused the entry; stop before opening a stream.
    if (uri == null) return false;
    os = c.getContentResolver().openOutputStream(uri);
   } else {
    // Up to Android 9, write directly under the public Pictures directory; this path needs the
    // write permission that exportRecords asks for.
    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
    if (!dir.exists() && !dir.mkdirs()) return false;
    os = new FileOutputStream(new File(dir, name));
   }
   if (os == null) return false;
   // PNG is lossless, so the quality value 100 has no effect.
   bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
   os.flush();
   return true;
  } catch (Exception e) {
   return false;
  } finally {
   // The stream is closed on success and on failure, and close errors are ignored so they cannot
   // change the returned result.
   if (os != null) try { os.close(); } catch (Exception ignored) {}
  }
 }

 private void confirmClearAll() {
  if (records.isEmpty()) { toast(I18n.t("暂无记录")); return; }
  I18n.showDlg(new AlertDialog.Builder(this)
   .setTitle(I18n.t("清空全部记录？"))
   .setMessage(I18n.t("将删除本机全部 ") + records.size() + I18n.t(" 条生成记录。\n")
    + I18n.t("已发出的码本身仍然有效，只是本机不再留档。"))
   .setPositiveButton(I18n.t("清空"), (d, w) -> {
    SafeCode.clearRecords(this);
    // Reloading instead of just clearing the list keeps the in-memory copy the same as what
    // SafeCode now holds.
    records = SafeCode.loadRecords(this);
    render();
    toast(I18n.t("已清空"));
   })
   .setNegativeButton(I18n.t("取消"), null));
 }

 /** 调整未激活用户可免费"安全保存二维码"的次数；0 = 不允许试用，首次安全保存就要激活码。 */
 private void adjustTrialLimit() {
  final EditText ev = new EditText(this);
  ev.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
  ev.setHint(I18n.t("允许试用次数（") + "0 ~ 9999）");
  // The field starts with the stored limit, and the cursor is moved to its end so it can be edited
  // directly.
  ev.setText(String.valueOf(SafeCode.getTrialLimit(this)));
  ev.setSelection(ev.getText().length());
  int pad = (int) (16 * getResources().getDisplayMetrics().density);
  ev.setPadding(pad, pad / 2, pad, pad / 2);
  I18n.showDlg(new AlertDialog.Builder(this)
   .setTitle(I18n.t("调整免费试用次数"))
   .setMessage(I18n.t("未激活用户可免费「安全保存二维码」的次数。\n")
    + I18n.t("· 调小立即生效，已用次数不清零；\n")
    + I18n.t("· 设为 0 = 不允许试用，首次安全保存就要激活码；\n")
    + I18n.t("· 先在本机试好效果，再点「复制分发配置」把数字发给开发者，")
    + I18n.t("重出包后分发的每个 App 都按这个数执行。"))
   .setView(ev)
   .setPositiveButton(I18n.t("保存"), (d, w) -> {
    String s = ev.getText() == null ? "" : ev.getText().toString().trim();
    int n = -1;
    try { n = Integer.parseInt(s); } catch (Exception ignored) {}
    // setTrialLimit decides whether n is accepted, including the -1 left by bad input, and the
    // toast follows its result.
    if (SafeCode.setTrialLimit(this, n)) {
     render();
     toast(I18n.t("已保存：本机允许试用 ") + n + I18n.t(" 次"));
    } else toast(I18n.t("请输入 ") + "0 ~ 9999" + I18n.t(" 之间的整数"));
   })
   .setNeutralButton(I18n.t("复制分发配置"), (d, w) -> {
    // 带出输入框当前的值，为空时用本机已存的次数。
    String n = ev.getText() == null ? "" : ev.getText().toString().trim();
    // An empty field falls back to the stored limit, so the copied line always has a number.
    if (n.isEmpty()) n = String.valueOf(SafeCode.getTrialLimit(this));
    android.content.ClipboardManager cm = (android.content.ClipboardManager)
     getSystemService(Context.CLIPBOARD_SERVICE);
    if (cm != null) {
     cm.setText(I18n.t("密盾 · 分发默认试用次数 = ") + n);
     toast(I18n.t("已复制，发给开发者即可重出包"));
    } else toast(I18n.t("分发默认试用次数 = ") + n);
   })
   .setNegativeButton(I18n.t("取消"), null));
 }

 /** 调整未激活用户"安全扫描解锁"的免费次数，与上面「安全保存」的试用次数分开计算。 */
 private void adjustScanTrialLimit() {
  final EditText ev = new EditText(this);
  ev.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
  ev.setHint(I18n.t("允许扫码解锁次数（") + "0 ~ 9999）");
  ev.setText(String.valueOf(SafeCode.getScanTrialLimit(this)));
  ev.setSelection(ev.getText().length());
  int pad = (int) (16 * getResources().getDisplayMetrics().density);
  ev.setPadding(pad, pad / 2, pad, pad / 2);
  I18n.showDlg(new AlertDialog.Builder(this)
   .setTitle(I18n.t("调整扫码解锁次数"))
   .setMessage(I18n.t("未激活用户可免费「安全扫描解锁」的次数。\n")
    + I18n.t("· 调小立即生效，已用次数不清零；\n")
    + I18n.t("· 设为 0 = 不允许试用，首次扫描加密二维码就要激活码；\n")
    + I18n.t("· 次数只在解锁成功时扣除，密码输错不扣；\n")
    + I18n.t("· 与「安全保存」的试用次数分开计算，互不影响。"))
   .setView(ev)
   .setPositiveButton(I18n.t("保存"), (d, w) -> {
    String s = ev.getText() == null ? "" : ev.getText().toString().trim();
    int n = -1;
    try { n = Integer.parseInt(s); } catch (Exception ignored) {}
    if (SafeCode.setScanTrialLimit(this, n)) {
     render();
     toast(I18n.t("已保存：扫码解锁允许试用 ") + n + I18n.t(" 次"));
    } else toast(I18n.t("请输入 ") + "0 ~ 9999" + I18n.t(" 之间的整数"));
   })
   .setNegativeButton(I18n.t("取消"), null));
 }

 private void render() {
  TextView ob = findViewById(R.id.btnOpenRecords);
  if (ob != null) ob.setText(I18n.t("📋 查看生成记录（本机 ") + records.size() + I18n.t(" 条）"));
  TextView ci = findViewById(R.id.tvSafeCodeCount);
  if (ci != null) ci.setText(I18n.t("本机已生成 ") + records.size() + I18n.t(" 个激活码")
   + (records.isEmpty() ? "" : I18n.t("（长按复制该码 · 点 🗑 删单条，不影响该码有效性）")));
  TextView ti = findViewById(R.id.tvTrialLimitInfo);
  if (ti != null) {
   // This line reads the limit, the used count and the count left all from SafeCode, so it shows
   // whatever a save just stored.
   int lim = SafeCode.getTrialLimit(this);
   int used = SafeCode.trialUsed(this);
   String base = I18n.t("当前允许 ") + lim + I18n.t(" 次 · 本机已用 ") + used + I18n.t(" 次")
    + (lim == 0 ? I18n.t("（不允许试用）") : I18n.t(" · 还剩 ") + SafeCode.trialsLeft(this) + I18n.t(" 次"));
   // 本机次数与分发默认（5）不同时，提示需重出包才对分发生效。
   ti.setText(lim == 5 ? base
    : base + I18n.t("\n（分发默认 ") + "5" + I18n.t(" 次 · 本机已调，重出包后生效）"));
  }
  // 扫码解锁试用次数：与上面「安全保存」独立计数，各占一行互不牵扯。
  TextView si = findViewById(R.id.tvScanTrialLimitInfo);
  if (si != null) {
   int slim = SafeCode.getScanTrialLimit(this);
   int sused = SafeCode.scanTrialUsed(this);
   // Same layout as the save-trial line, but with its own counters and without the comparison to
   // the built-in value.
   si.setText(I18n.t("扫码解锁：当前允许 ") + slim + I18n.t(" 次 · 本机已用 ") + sused + I18n.t(" 次")
    + (slim == 0 ? I18n.t("（不允许试用）") : I18n.t(" · 还剩 ") + SafeCode.scanTrialsLeft(this) + I18n.t(" 次")));
  }
  // Without the list container there are no rows to build; the text lines above are still updated.
  if (codeList == null) return;
  // Each render clears all rows and rebuilds them from records, so deletions and additions appear
  // only after it is called.
  codeList.removeAllViews();
  int pad = (int) (10 * getResources().getDisplayMetrics().density);
  for (String r : records) {
   // A limit of 2 splits only at the first tab: "T\tCODE" gives time T and code CODE, and a line
   // with no tab shows an empty time and the whole line as the code.
   String[] p = r.split("\t", 2);
   String time = p.length == 2 ? p[0] : "";
   String code = p.length == 2 ? p[1] : r;
   long exp = SafeCode.expiryOf(code); // 本地解码看类型（永久 / 有效期至某日）
   // exp 0 shows "(permanent)", a positive value shows its formatted expiry, and a negative value
   // shows nothing.
   String expTxt = exp == 0 ? I18n.t("（永久）")
    : (exp > 0 ? "（" + SafeCode.fmtExpiry(exp) + I18n.t(" 到期）") : "");

   LinearLayout row = new LinearLayout(this);
   row.setOrientation(LinearLayout.HORIZONTAL);
   row.setGravity(Gravity.CENTER_VERTICAL);
   row.setPadding(pad, pad, pad, pad);

   TextView body = new TextView(this);
   body.setText(time + "\n" + code + expTxt);
   body.setTextSize(13.5f);
   body.setTextColor(0xFF1F2937);
   body.setTypeface(Typeface.MONOSPACE);
   // Returning true consumes the long press so no other click handling runs after the copy.
   body.setOnLongClickListener(v2 -> { copyToClipboard(code); return true; });
   // Width 0 with weight 1 makes the text take all space left after the trash icon, which keeps
   // its own width.
   body.setLayoutParams(new LinearLayout.LayoutParams(
    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

   TextView trash = new TextView(this);
   trash.setText("🗑");
   trash.setTextSize(17);
   trash.setPadding(pad, 0, pad / 2, 0);
   trash.setOnClickListener(v2 -> {
    // The record is removed by its full "time\tcode" string, both from the store and from the
    // list; with identical strings, List.remove drops only the first.
    SafeCode.removeRecord(this, r);
    records.remove(r);
    render();
    toast(I18n.t("已删除记录（不影响该码有效性）"));
   });

   row.addView(body);
   row.addView(trash);
   codeList.addView(row, new LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }
 }

 /**
  * All messages in this screen are short toasts on this activity, so this is only called from the
  * UI thread.
  */
 private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
