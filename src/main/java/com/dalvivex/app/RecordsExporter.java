/*
 * Turns a list of activation-code records into one table and renders it three ways: aligned plain
 * text, a bitmap, and a paged A4 PDF. Each renderer starts from rows, which splits every record at
 * its first tab, numbers it from 1 and adds a tag column, with the header as row 0. The bitmap and
 * the PDF both use columns to get left edges measured with a monospace paint, and draw to place
 * text lines and the rule under the header. Only renderPdf touches the file system, creating the
 * exports folder under the given directory.
 */
package com.dalvivex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 激活码记录的导出（生成页与记录页共用）。
 * 一条记录 = 「生成时间\t激活码」（生成页经 SafeCode.addRecord 存的样子）。
 * 导出的表格四列：序号 / 生成时间 / 激活码 / 授权（授权列与记录页的标签同一说法）。
 */
public final class RecordsExporter {

    /** PDF 写在 dir 下的这个子目录里（FileProvider 的 file_paths.xml 以 cache-path 覆盖它） */
    private static final String PDF_SUBDIR = "exports";

    private RecordsExporter() {}

    /** 拆成 {时间, 码}：在第一个 tab 处分开；没有 tab 的整条算码、时间为空 */
    public static String[] split(String record) {
        // Only the first tab splits: "2024-03-01 09:00\tQRV-X" gives {"2024-03-01 09:00",
        // "QRV-X"}, and "QRV-BOGUS" gives {"", "QRV-BOGUS"}.
        int i = record.indexOf('\t');
        if (i < 0) return new String[]{"", record};
        return new String[]{record.substring(0, i), record.substring(i + 1)};
    }

    /** 表头 + 每条一行的单元格 */
    private static List<String[]> rows(List<String> records) {
        // Sized for the header row plus one row per record; an empty list still yields the header
        // alone.
        List<String[]> out = new ArrayList<>(records.size() + 1);
        out.add(new String[]{I18n.t("序号"), I18n.t("生成时间"), I18n.t("激活码"), I18n.t("授权")});
        for (int i = 0; i < records.size(); i++) {
            String[] p = split(records.get(i));
            out.add(new String[]{String.valueOf(i + 1), p[0], p[1], SafeCodeRecordsActivity.tagOf(p[1])});
        }
        return out;
    }

    /** 纯文本表格：按显示宽度（中文占两格）补空格，粘到等宽处列列对齐；行尾不留空格 */
    public static String tableText(List<String> records) {
        List<String[]> rows = rows(records);
        int[] w = new int[4];
        // w[c] ends as the widest display width in column c, header included.
        for (String[] r : rows) for (int c = 0; c < 4; c++) w[c] = Math.max(w[c], width(r[c]));
        StringBuilder sb = new StringBuilder();
        for (String[] r : rows) {
            if (sb.length() > 0) sb.append('\n');
            for (int c = 0; c < 3; c++) {
                sb.append(r[c]);
                // Each of the first three cells is padded to its column width plus two spaces; if
                // "序号" (width 4) is the widest first cell, "1" gets five spaces, so every row's
                // second column starts at display column 6.
                for (int k = width(r[c]); k < w[c] + 2; k++) sb.append(' ');
            }
            // The last cell is appended with no padding, which is why no line ends in spaces.
            sb.append(r[3]);
        }
        return sb.toString();
    }

    /** 字符串的显示宽度：U+1100 起（中日韩、全角标点）算两格 */
    private static int width(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) n += s.charAt(i) < 0x1100 ? 1 : 2;
        return n;
    }

    /** 表格图：白底、等宽字，高度容下全部行 */
    public static Bitmap renderBitmap(List<String> records) {
        List<String[]> rows = rows(records);
        Paint p = paint(30f);
        float pad = 40f, line = 30f * 1.7f;
        float[] x = columns(rows, p, pad);
        // With text size 30 the line height is 51, so a table of 3 rows is 80 + 3 × 51 = 233
        // pixels tall; the width is the last column's right end plus the right padding.
        Bitmap bmp = Bitmap.createBitmap((int) Math.ceil(x[4] + pad),
                (int) Math.ceil(pad * 2 + line * rows.size()), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        cv.drawColor(Color.WHITE);
        draw(cv, p, rows, 0, rows.size(), x, pad, line);
        return bmp;
    }

    /** PDF：A4 页（595×842 pt），一页排不下就续页；每页都带表头；写到 dir/exports/ 下并返回该文件 */
    public static File renderPdf(File dir, List<String> records) throws IOException {
        List<String[]> rows = rows(records);
        final int pw = 595, ph = 842;
        float margin = 36f;
        Paint p = paint(9f);
        float[] x = columns(rows, p, margin);
        // 太宽就按比例缩小字号，让整表落在页宽之内
        if (x[4] > pw - margin) {
            p.setTextSize(9f * (pw - 2 * margin) / (x[4] - margin));
            x = columns(rows, p, margin);
        }
        float line = p.getTextSize() * 1.8f;
        // At 9 points a line is 16.2, so (842 − 72) / 16.2 rounds down to 47 lines, and 46 of them
        // are for records after the header; 56 records then need two pages (46 + 10).
        int perPage = Math.max(1, (int) ((ph - 2 * margin) / line) - 1); // 每页除表头外的行数
        File outDir = new File(dir, PDF_SUBDIR);
        if (!outDir.isDirectory() && !outDir.mkdirs()) throw new IOException("mkdirs " + outDir);
        File out = new File(outDir, "safecode_records_" + System.currentTimeMillis() + ".pdf");
        PdfDocument doc = new PdfDocument();
        try {
            int pageNo = 1;
            // Row 0 is the header, so records start at index 1; the pageNo == 1 clause still emits
            // one header-only page when there are no records.
            for (int from = 1; from < rows.size() || pageNo == 1; from += perPage) {
                PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(pw, ph, pageNo++).create());
                Canvas cv = page.getCanvas();
                // The header is drawn again at the top of each page, and that page's slice of
                // records is drawn one line below it.
                draw(cv, p, rows, 0, 1, x, margin, line);
                draw(cv, p, rows, from, Math.min(rows.size(), from + perPage), x, margin + line, line);
                doc.finishPage(page);
            }
            // Pages are built in memory and written in one go; the document is closed in finally
            // even if writing throws.
            try (FileOutputStream os = new FileOutputStream(out)) { doc.writeTo(os); }
        } finally {
            doc.close();
        }
        return out;
    }

    private static Paint paint(float size) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(Typeface.MONOSPACE);
        p.setTextSize(size);
        p.setColor(0xFF1F2937);
        return p;
    }

    /** 各列左端 x（第 5 个值是最后一列的右端）：列宽取该列最宽的单元格，列间空两字宽 */
    private static float[] columns(List<String[]> rows, Paint p, float left) {
        // The gap is the measured width of two spaces in this paint, so it scales along with the
        // text size.
        float gap = p.measureText("  ");
        float[] x = new float[5];
        x[0] = left;
        for (int c = 0; c < 4; c++) {
            float w = 0;
            for (String[] r : rows) w = Math.max(w, p.measureText(r[c]));
            // No gap follows the last column, so x[4] is the exact right edge used for the bitmap
            // width, the PDF fit test and the header rule.
            x[c + 1] = x[c] + w + (c < 3 ? gap : 0);
        }
        return x;
    }

    /** 从 top 起画 rows[from, to)，每行 line 高；表头（第 0 行）下画一道线 */
    private static void draw(Canvas cv, Paint p, List<String[]> rows, int from, int to,
                             float[] x, float top, float line) {
        for (int i = from; i < to; i++) {
            // The baseline sits 1.2 text sizes below the top of its line slot, counted from the
            // first row of the slice, so each slice starts at top whatever its row indices.
            float base = top + (i - from) * line + p.getTextSize() * 1.2f;
            for (int c = 0; c < 4; c++) cv.drawText(rows.get(i)[c], x[c], base, p);
            // Only row 0 gets the rule, so on every PDF page the line appears just under the
            // repeated header.
            if (i == 0) cv.drawLine(x[0], base + p.getTextSize() * 0.45f, x[4], base + p.getTextSize() * 0.45f, p);
        }
    }
}
