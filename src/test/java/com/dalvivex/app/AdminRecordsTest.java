/*
 * Exercises the code generation page and the records page under Robolectric with native graphics,
 * using a PdfDocument shadow that logs text instead of drawing it. The helpers set the static
 * unlock flag by reflection, click views, pick list items in the latest dialog, and read messages,
 * toasts and the clipboard. The first test generates 56 codes and checks the record format, the
 * aligned text export, the paged PDF export and the table bitmap. The second seeds four records
 * and checks tags, filtering, copy, image export and deletion. The third checks range validation
 * of the trial limits and that new codes carry the saved limit.
 */
package com.dalvivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

/** 生成页（分发者通道之后，直接启动）与记录页：生成、导出、筛选、删除、试用次数。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AdminRecordsTest.ShadowPdfDocument.class)
public class AdminRecordsTest {

    /** Robolectric 没有 PdfDocument 的原生部分：这里记下每页画在页内的文字，writeTo 写成文本 */
    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {
        /**
         * One log per PdfDocument instance, holding each page's header line and the text drawn on
         * that page.
         */
        private final StringBuilder out = new StringBuilder();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            // Each page begins with "page N WxH", which the test later splits on to separate the
            // pages.
            out.append("page ").append(info.getPageNumber()).append(' ').append(info.getPageWidth()).append('x')
                    .append(info.getPageHeight()).append('\n');
            Canvas cv = new Canvas() {
                @Override public void drawText(String t, float x, float y, Paint p) {
                    // Text is logged only if it lies wholly inside the page, so a code drawn past
                    // the right edge would be missing from the output and fail the content check.
                    if (x >= 0 && x + p.measureText(t) <= info.getPageWidth() && y > 0 && y <= info.getPageHeight())
                        out.append(t).append('\n');
                }
            };
            // Page has no public constructor, so one is built by reflection around the recording
            // canvas.
            Constructor<PdfDocument.Page> c = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            c.setAccessible(true);
            return c.newInstance(cv, info);
        }
        @Implementation protected void finishPage(PdfDocument.Page page) {}
        @Implementation protected void writeTo(OutputStream os) throws java.io.IOException { os.write(out.toString().getBytes("UTF-8")); }
        @Implementation protected void close() {}
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void freshFileProvider() { TestHost.freshFileProvider(); }

    /** 生成密钥门禁在本会话已通过（生成页以静态标记记下），只在测试里这样设 */
    private static void gate(boolean passed) throws Exception {
        // The field is static, so the setting applies to every instance of the page in this test
        // process.
        Field f = SafeCodeAdminActivity.class.getDeclaredField("sGenKeyUnlocked");
        f.setAccessible(true);
        f.setBoolean(null, passed);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private static AlertDialog dlg() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    private static String msg(AlertDialog d) { return ((TextView) d.findViewById(android.R.id.message)).getText().toString(); }
    private static void click(Activity a, int id) { a.findViewById(id).performClick(); idle(); }
    private static void button(int which) { dlg().getButton(which).performClick(); idle(); }
    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static void pick(int i) {
        ListView lv = dlg().getListView();
        // The row view comes from the adapter, so the click passes a real item view, as a tap on
        // that item would.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        idle();
    }

    /** 生成：方案第 plan 项、数量第 count 项，返回随后弹出的单码/汇总对话框文字 */
    private static String gen(Activity a, int plan, int count) {
        click(a, R.id.btnGenSafeCode);
        pick(plan);
        pick(count);
        // After the plan and count picks, the latest dialog is either the single-code box or the
        // summary box, and its message is returned.
        return msg(dlg());
    }

    /** 显示宽度（中文占两格），核对表格文本的对齐 */
    private static int width(String s) { return s.codePoints().map(c -> c < 0x1100 ? 1 : 2).sum(); }

    private String clip() {
        return ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
    }

    @Test
    public void adminGeneratesPerpetualAndHalfYearCodesAndExportsEveryRecord() throws Exception {
        SafeCodeAdminActivity a = Robolectric.buildActivity(SafeCodeAdminActivity.class).setup().get();
        // The page is built first and the gate cleared afterwards, so the next click meets a
        // closed gate.
        gate(false);
        click(a, R.id.btnGenSafeCode); // 门禁未过：先要生成密钥，什么也不生成
        assertEquals("此操作仅限设备所有者。\n输入错误 3 次将锁定 5 分钟。", msg(dlg()));
        assertTrue(SafeCode.loadRecords(a).isEmpty());

        gate(true);
        // Plan item 0 with count item 4 gives 50 perpetual codes; plan item 1 with count items 1
        // and 0 gives 5 and 1 half-year codes, 56 in all.
        String perm = gen(a, 0, 4); // 永久 × 50 → 汇总框
        String half = gen(a, 1, 1); // 半年 × 5 → 汇总框
        String one = gen(a, 1, 0);  // 半年 × 1 → 单码框
        assertTrue(perm.startsWith("授权时长：永久有效\n共 50 枚"));
        assertTrue(half, half.startsWith("授权时长：授权 183 天（激活后起算）\n共 5 枚"));
        assertTrue(one, one.contains("授权时长：授权 183 天（激活后起算）\n"));
        assertFalse(half.contains("永久") || one.contains("永久"));

        List<String> recs = SafeCode.loadRecords(a);
        assertEquals(56, recs.size());
        assertTrue(text(a, R.id.tvSafeCodeCount).startsWith("本机已生成 56 个激活码"));
        // Records are newest first: index 0 is the single code, 1 to 5 are the batch of five, and
        // 6 to 55 are the fifty perpetual codes.
        for (int i = 0; i < recs.size(); i++) { // 新在前：半年 1 + 半年 5 + 永久 50
            String[] p = RecordsExporter.split(recs.get(i));
            assertTrue(p[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
            assertTrue((i == 0 ? one : i < 6 ? half : perm).contains(p[1]));
            assertEquals(i < 6 ? 183 : 0, SafeCode.durationDaysOf(p[1]));
            assertEquals(SafeCode.TRIAL_LIMIT_DEFAULT, SafeCode.trialOf(p[1]));
        }

        // 导出 ③ 表格文本：表头 + 每条一行，码列对齐，授权列同记录页
        click(a, R.id.btnExportCodes);
        pick(2);
        String[] lines = clip().split("\n");
        // 56 records plus the header give 57 lines.
        assertEquals(57, lines.length);
        assertTrue(lines[0].matches("序号 +生成时间 +激活码 +授权"));
        // The display width before the code header marks where the code column starts, and every
        // row's code must start at that same width.
        int col = width(lines[0].substring(0, lines[0].indexOf("激活码")));
        for (int i = 0; i < recs.size(); i++) {
            String[] p = RecordsExporter.split(recs.get(i));
            String l = lines[i + 1];
            assertTrue(l, l.startsWith((i + 1) + " ") && l.contains(p[0])
                    && l.endsWith(i < 6 ? "授权 183 天（激活后起算）" : "永久有效"));
            assertEquals(col, width(l.substring(0, l.indexOf(p[1]))));
        }

        // 导出 ② PDF：后台生成，经 FileProvider 分享；57 行排不进一页 A4
        click(a, R.id.btnExportCodes);
        pick(1);
        Intent chooser = null;
        // The PDF is built off the main thread, so the loop polls up to 200 × 25 ms (5 seconds),
        // idling the looper each time until the chooser appears; on a timeout the latest toast
        // becomes the failure message.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(25);
            idle();
            chooser = shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(ShadowToast.getTextOfLatestToast(), chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        }
        // Splitting on the page marker leaves an empty first piece, followed by one piece per page
        // that begins with the page size and the four header cells.
        String[] pages = bytes.toString("UTF-8").split("page \\d+ ");
        assertTrue(pages.length > 2); // 空串 + 至少两页
        // Every page repeats the header, in the order draw emits a row's cells.
        for (int i = 1; i < pages.length; i++) assertTrue(pages[i].startsWith("595x842\n序号\n生成时间\n激活码\n授权\n"));
        // Each code must appear on some page; with the shadow's bounds check, this also shows the
        // scaled table fits within the page width.
        for (String r : recs) assertTrue(String.join("", pages).contains(RecordsExporter.split(r)[1]));

        // 表格图：白底，最后一行也画在图里
        Bitmap bmp = RecordsExporter.renderBitmap(recs);
        assertEquals(Color.WHITE, bmp.getPixel(0, 0));
        int inked = 0;
        // The bottom 100 rows include the last record's line: with 57 rows the bitmap is 80 + 57 ×
        // 51 = 2987 pixels tall, and the last row starts at 2896.
        for (int y = bmp.getHeight() - 100; y < bmp.getHeight(); y++)
            for (int x = 0; x < bmp.getWidth(); x++) if (bmp.getPixel(x, y) != Color.WHITE) inked++;
        assertTrue(inked > 0);
    }

    @Test
    public void recordsPageTagsFiltersByCodeAndTimeExportsAndDeletes() throws Exception {
        // Four kinds of record: perpetual, 183-day, timed to ten days in the past, and a malformed
        // code.
        String perm = SafeCode.generate(), dur = SafeCode.generateDuration(183);
        String past = SafeCode.generateTimed(System.currentTimeMillis() - 10 * 86400000L);
        SafeCode.addRecord(ctx, "2024-03-01 09:00", perm);
        SafeCode.addRecord(ctx, "2024-03-01 18:30", dur);
        SafeCode.addRecord(ctx, "2025-07-15 12:00", past);
        SafeCode.addRecord(ctx, "2025-07-16 12:00", "QRV-BOGUS");
        SafeCodeRecordsActivity a = Robolectric.buildActivity(SafeCodeRecordsActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.recordsList);
        assertEquals(4, list.getChildCount());
        String shown = "";
        for (int i = 0; i < 4; i++)
            shown += ((TextView) ((LinearLayout) list.getChildAt(i)).getChildAt(0)).getText() + "\n";
        assertTrue(shown, shown.contains(perm + "\n永久有效") && shown.contains(dur + "\n授权 183 天（激活后起算）")
                && shown.contains(past + "\n已于 ") && shown.contains("QRV-BOGUS\n无效码"));

        EditText q = a.findViewById(R.id.etRecordsQuery);
        // A 9-character slice of the code's body, dash included and in lowercase, still matches
        // exactly that one record.
        q.setText(dur.substring(4, 13).toLowerCase()); // 码的一段，小写带横线
        assertEquals(1, list.getChildCount());
        assertEquals("筛出 1 条 · 共 4 条", text(a, R.id.tvRecordsCount));
        // Both records from that date match, and the counter shows 2.
        q.setText("2024-03-01"); // 按时间
        assertEquals(2, list.getChildCount());
        click(a, R.id.btnRecCopyText); // 复制的是筛出的两条
        String[] lines = clip().split("\n");
        assertEquals(3, lines.length);
        // Copy uses only the filtered rows, the header plus two records newest first, so the
        // 183-day code comes before the perpetual one.
        assertTrue(lines[1].contains(dur) && lines[2].contains(perm));
        ByteArrayOutputStream png = new ByteArrayOutputStream(); // 导出图片：筛出的两条写进相册
        // The stream is registered under the URI for row id 1, the id the insert is expected to
        // receive, so the PNG bytes can be decoded afterwards.
        shadowOf(a.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), png);
        click(a, R.id.btnRecExportImg);
        // The export runs in the background, so this polls for up to 5 seconds until a second
        // toast has been shown.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() < 2; i++) { Thread.sleep(25); idle(); }
        assertEquals("已导出 2 条到相册（Pictures/密盾激活码）", ShadowToast.getTextOfLatestToast());
        assertEquals("Pictures/密盾激活码", shadowOf(a.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertNotNull(BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()));

        // Clearing the filter brings back all four rows, so child 0 is the newest record,
        // QRV-BOGUS.
        q.setText("");
        ((LinearLayout) list.getChildAt(0)).getChildAt(1).performClick(); // 最新那条的「删除这条」
        idle();
        // Deletion happens only after the confirmation dialog's positive button is pressed.
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, list.getChildCount());
        assertEquals(3, SafeCode.loadRecords(ctx).size());
        assertFalse(String.join("\n", SafeCode.loadRecords(ctx)).contains("QRV-BOGUS"));
    }

    /** 设试用次数：输入 v 后点「保存」，返回 toast */
    private static String limit(Activity a, int btn, String v) {
        click(a, btn);
        ((EditText) ((ViewGroup) dlg().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(v);
        button(DialogInterface.BUTTON_POSITIVE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void trialLimitsSaveWithinRangeAndCountsFollow() throws Exception {
        SafeCodeAdminActivity a = Robolectric.buildActivity(SafeCodeAdminActivity.class).setup().get();
        gate(true);
        // 10000 is one above the allowed range, so it is rejected and the stored limit stays at
        // the default.
        assertEquals("请输入 0 ~ 9999 之间的整数", limit(a, R.id.btnAdjustTrialLimit, "10000"));
        assertEquals(SafeCode.TRIAL_LIMIT_DEFAULT, SafeCode.getTrialLimit(a));
        assertEquals("已保存：本机允许试用 0 次", limit(a, R.id.btnAdjustTrialLimit, "0"));
        assertTrue(text(a, R.id.tvTrialLimitInfo).startsWith("当前允许 0 次 · 本机已用 0 次（不允许试用）\n（分发默认 5 次"));
        // One scan trial use is recorded before the scan limit is raised, so the info line shows 1
        // used and 9998 left.
        SafeCode.noteScanTrialUse(a);
        assertEquals("已保存：扫码解锁允许试用 9999 次", limit(a, R.id.btnAdjustScanTrialLimit, "9999"));
        assertEquals("请输入 0 ~ 9999 之间的整数", limit(a, R.id.btnAdjustScanTrialLimit, "abc"));
        assertEquals("扫码解锁：当前允许 9999 次 · 本机已用 1 次 · 还剩 9998 次", text(a, R.id.tvScanTrialLimitInfo));
        // Line index 2 of the single-code dialog is the code itself; it was generated after the
        // limit was set to 0, so it carries 0.
        assertEquals(0, SafeCode.trialOf(gen(a, 0, 0).split("\n")[2].trim())); // 新码带上新的试用次数
    }
}
