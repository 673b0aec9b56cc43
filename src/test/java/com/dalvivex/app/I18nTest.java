/*
 * Checks the Chinese-to-English translation layer under Robolectric. One test builds the
 * activation page and collects its locale, layout texts, the distributor dialog and a few strings
 * built through I18n. It does this first in the default Chinese, then again after I18n.setLang
 * switches to English, and finally switches back to zh. The other test scans every Java source
 * under src/main/java for literals passed to I18n.t, and every layout text or hint that contains
 * CJK characters. It then requires each one to come back changed when translated to English.
 */
package com.dalvivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class I18nTest {

    /** 激活页的 locale、布局文字、「我是分发者」弹出的 showDlg 对话框和一句拼出来的代码文字。 */
    private static List<String> activatePageTexts() {
        // setup() takes the activity through create, start and resume, so the layout is inflated
        // before any view is read.
        ActivateActivity a = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        List<String> out = new ArrayList<>();
        out.add(a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        out.add(((TextView) a.findViewById(R.id.etActivateCode)).getHint().toString());
        out.add(((TextView) a.findViewById(R.id.btnOwnerEntry)).getText().toString());
        // The click opens the distributor dialog, and getLatestDialog picks it up, so the dialog
        // lookup must follow the click.
        a.findViewById(R.id.btnOwnerEntry).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        out.add(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        out.add(((TextView) d.findViewById(android.R.id.message)).getText().toString());
        out.add(d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Stored as text so the expected lists can require touch filtering on the dialog window in
        // both languages.
        out.add(String.valueOf(d.getWindow().getDecorView().getFilterTouchesWhenObscured()));
        // Two translated fragments joined around a number: with English they read "Too many
        // attempts, locked for 60 seconds", so split phrases must translate piece by piece, spaces
        // included.
        out.add(I18n.t("尝试次数过多，已锁定 ") + 60 + I18n.t(" 秒"));
        // Per the expected lists, dirLabel keeps the Chinese name in Chinese and, in English,
        // appends the English name after a middle dot.
        out.add(I18n.dirLabel("密盾激活码"));
        // A key missing from the table comes back unchanged in both languages.
        out.add(I18n.t("表里没有的一句话"));
        return out;
    }

    @Test
    public void englishTurnsScreenDialogAndCodeTextIntoEnglish_chineseKeepsThem() {
        assertEquals(List.of("zh", "请输入激活码", "我是分发者", "分发者通道 · 首次设置",
                "本机尚未设置管理密码。\n请输入生成密钥，然后设置一个只有你自己知道的管理密码（至少 6 位，以后登录管理页用它）。",
                "下一步", "true", "尝试次数过多，已锁定 60 秒", "密盾激活码", "表里没有的一句话"),
            activatePageTexts());

        // The language is set on the application, and the activity built afterwards already
        // reports en and shows English texts.
        I18n.setLang(RuntimeEnvironment.getApplication(), "en");
        assertEquals(List.of("en", "Enter activation code", "I am a distributor", "Distributor channel · first setup",
                "No admin password has been set on this device yet.\nEnter the generation key, then set an admin "
                    + "password only you know (at least 6 characters; you will use it to log in to the admin page).",
                "Next", "true", "Too many attempts, locked for 60 seconds",
                "密盾激活码 · MiDun Activation Codes", "表里没有的一句话"),
            activatePageTexts());

        // Switching back to zh must make I18n.t return keys unchanged again.
        I18n.setLang(RuntimeEnvironment.getApplication(), "zh");
        assertEquals("取消", I18n.t("取消"));
    }

    /** 源码里交给 I18n.t 的每个字面量（\\u 转义的除外）和布局里的中文文字/提示，英文表里都有。 */
    @Test
    public void everySourceTextHasAnEnglishEntry() throws Exception {
        List<String> texts = new ArrayList<>();
        // The paths are relative to the working directory, so the test must run from the module
        // root that holds src/main.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // Casting the method reference to Iterable lets a for-each loop run over the stream,
            // while try-with-resources closes the directory walk.
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                texts.addAll(tLiterals(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)));
            }
        }
        // The first captured character may be neither a quote nor @, so resource references are
        // skipped; only values with a character in U+4E00..U+9FFF are kept.
        Pattern attr = Pattern.compile("android:(?:text|hint)=\"([^\"@][^\"]*)\"");
        try (Stream<Path> files = Files.list(Paths.get("src/main/res/layout"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Matcher m = attr.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                while (m.find()) if (m.group(1).matches(".*[\\u4e00-\\u9fff].*")) texts.add(m.group(1));
            }
        }
        // Guards against a scan that finds nothing, for example from a wrong working directory,
        // which would let the missing list pass empty.
        assertTrue(texts.size() > 500);

        I18n.setLang(RuntimeEnvironment.getApplication(), "en");
        List<String> missing = new ArrayList<>();
        // A text counts as missing when its English form equals the key, so an entry whose English
        // is identical to the Chinese is flagged too.
        for (String s : texts) if (I18n.t(s).equals(s)) missing.add(s);
        assertEquals(new ArrayList<String>(), missing);
    }

    /** 每个 I18n.t( … ) 参数里的字符串字面量（含三元式的两支），按 Java 转义还原；含 \\u 的跳过。 */
    private static List<String> tLiterals(String src) {
        List<String> out = new ArrayList<>();
        int i = 0;
        // Each match moves i past the 7 characters of "I18n.t(", and the inner loop tracks
        // parenthesis depth from 1 down to the matching close.
        while ((i = src.indexOf("I18n.t(", i)) >= 0) {
            i += 7;
            // Parentheses inside string literals never change depth, because the quote branch
            // consumes the whole literal before the loop continues.
            for (int depth = 1; depth > 0 && i < src.length(); i++) {
                char c = src.charAt(i);
                if (c == '(') depth++;
                else if (c == ')') depth--;
                else if (c == '"') {
                    StringBuilder sb = new StringBuilder();
                    boolean escU = false;
                    // Reads up to the next unescaped quote. An escaped quote is taken with its
                    // backslash, so "a\"b" yields a"b. \n and \t become real characters; any other
                    // escape keeps only the escaped character.
                    for (i++; src.charAt(i) != '"'; i++) {
                        char ch = src.charAt(i);
                        if (ch == '\\') {
                            char n = src.charAt(++i);
                            escU |= n == 'u';
                            sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
                        } else sb.append(ch);
                    }
                    if (!escU) out.add(sb.toString());
                }
            }
        }
        return out;
    }
}
