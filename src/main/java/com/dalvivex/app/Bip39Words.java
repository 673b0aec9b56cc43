package com.dalvivex.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * BIP39 英文標準詞表（2048 個詞，標準順序），供 MnemonicGuard 比對與校驗。
 * 詞表是隨主程式附帶的純文字檔 bip39_english.txt（與本類同一個 package 的 classpath 資源），第一次用到時載入一次。
 */
final class Bip39Words {

    private static final String FILE = "bip39_english.txt";

    private Bip39Words() {}

    /** 第一次用到時才載入；類別初始化由 JVM 保證只跑一次。 */
    private static final class Holder {
        static final String[] WORDS = load();
        static final HashMap<String, Integer> INDEX = new HashMap<>(WORDS.length * 2);
        static {
            for (int i = 0; i < WORDS.length; i++) INDEX.put(WORDS[i], i);
        }
    }

    /** w 是詞表裡的詞。 */
    static boolean has(String w) {
        return Holder.INDEX.containsKey(w);
    }

    /** w 不是詞表裡的詞，但與某個詞只差一個字母（改、多或少一個）。 */
    static boolean near(String w) {
        if (has(w)) return false;
        for (String d : Holder.WORDS) {
            if (oneEditApart(w, d)) return true;
        }
        return false;
    }

    /** 在詞表中的位置 0..2047，不在表內回 -1。 */
    static int indexOf(String w) {
        Integer i = Holder.INDEX.get(w);
        return i == null ? -1 : i;
    }

    /** 詞表大小（2048）。 */
    static int size() {
        return Holder.WORDS.length;
    }

    /** a 與 b 恰好差一個字母：同長度改一個，或長度差 1 且多／少一個。 */
    private static boolean oneEditApart(String a, String b) {
        int la = a.length(), lb = b.length();
        if (Math.abs(la - lb) > 1) return false;
        if (la < lb) { String t = a; a = b; b = t; int tl = la; la = lb; lb = tl; }
        int i = 0, j = 0, diff = 0;
        while (i < la && j < lb) {
            if (a.charAt(i) == b.charAt(j)) { i++; j++; continue; }
            if (++diff > 1) return false;
            if (la == lb) j++;
            i++;
        }
        diff += (la - i) + (lb - j);
        return diff == 1;
    }

    private static String[] load() {
        List<String> out = new ArrayList<>(2048);
        try (InputStream in = Bip39Words.class.getResourceAsStream(FILE)) {
            if (in == null) throw new IllegalStateException(FILE + " missing");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) out.add(line);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(FILE, e);
        }
        return out.toArray(new String[0]);
    }
}
