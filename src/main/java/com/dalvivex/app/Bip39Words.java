/*
 * Loads a one-word-per-line list from a classpath resource beside this class and answers three
 * queries against it: whether a word is present, its position, and whether it is one letter away
 * from some entry. The list and a word-to-position map are built together inside a nested holder
 * class the first time any query runs, and later calls only read them. The static load method is
 * also reused for other word files in the same package.
 */
package com.dalvivex.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * BIP39 英文标准词表（2048 个词，标准顺序），供 MnemonicGuard 比对与校验。
 * 词表是随主程序附带的纯文本文件 bip39_english.txt（与本类同一个 package 的 classpath 资源），第一次用到时载入一次。
 */
final class Bip39Words {

    private static final String FILE = "bip39_english.txt";

    private Bip39Words() {}

    /** 第一次用到时才载入；类初始化由 JVM 保证只跑一次。 */
    private static final class Holder {
        /**
         * Reading happens during Holder's class initialisation. A missing resource or a read error
         * throws IllegalStateException, which reaches the first caller of has, near, indexOf or
         * size as an initialisation error.
         */
        static final String[] WORDS = load(FILE);
        /**
         * The capacity is twice the word count, which keeps the map under HashMap's default 0.75
         * load factor so it never resizes while filling. If a word repeats, put keeps its last
         * position.
         */
        static final HashMap<String, Integer> INDEX = new HashMap<>(WORDS.length * 2);
        static {
            for (int i = 0; i < WORDS.length; i++) INDEX.put(WORDS[i], i);
        }
    }

    /** w 是词表里的词。 */
    static boolean has(String w) {
        return Holder.INDEX.containsKey(w);
    }

    /** w 不是词表里的词，但与某个词只差一个字母（改、多或少一个）。 */
    static boolean near(String w) {
        // An exact match is excluded, so near only reports misspellings and never a word that is
        // already in the list.
        if (has(w)) return false;
        // This is a linear scan over every word, with each comparison linear in the word's length.
        for (String d : Holder.WORDS) {
            if (oneEditApart(w, d)) return true;
        }
        return false;
    }

    /** 在词表中的位置 0..2047，不在表内返回 -1。 */
    static int indexOf(String w) {
        Integer i = Holder.INDEX.get(w);
        return i == null ? -1 : i;
    }

    /** 词表大小（2048）。 */
    static int size() {
        return Holder.WORDS.length;
    }

    /** a 与 b 恰好差一个字母：同长度改一个，或长度差 1 且多／少一个。 */
    private static boolean oneEditApart(String a, String b) {
        int la = a.length(), lb = b.length();
        if (Math.abs(la - lb) > 1) return false;
        // Swapping makes a the longer string, so an inserted or deleted letter can only be skipped
        // on a's side.
        if (la < lb) { String t = a; a = b; b = t; int tl = la; la = lb; lb = tl; }
        int i = 0, j = 0, diff = 0;
        while (i < la && j < lb) {
            if (a.charAt(i) == b.charAt(j)) { i++; j++; continue; }
            if (++diff > 1) return false;
            // With equal lengths a mismatch counts as a substitution and both indices advance.
            // Otherwise only i advances. Example: a="about", b="abot" mismatch at i=3, j=3, so i
            // moves to 4 and then 't' matches 't', giving diff=1 and true.
            if (la == lb) j++;
            i++;
        }
        // Unmatched tails count as edits. For "abc" against "ab" the loop ends at i=2, j=2, so
        // diff=1. Identical strings end with diff 0 and return false.
        diff += (la - i) + (lb - j);
        return diff == 1;
    }

    /** 读入同包下的词表文件（一行一词），PasswordWords 也用它。 */
    static String[] load(String file) {
        List<String> out = new ArrayList<>();
        try (InputStream in = Bip39Words.class.getResourceAsStream(file)) {
            if (in == null) throw new IllegalStateException(file + " missing");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                // trim also removes a trailing '\r' from CRLF files. Skipping blank lines keeps a
                // final newline from adding an empty word.
                line = line.trim();
                if (!line.isEmpty()) out.add(line);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(file, e);
        }
        return out.toArray(new String[0]);
    }
}
