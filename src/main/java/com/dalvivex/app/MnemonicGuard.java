/*
 * Classifies pasted text as a possible BIP39 recovery phrase and builds user-facing explanations
 * for it. Text is first normalized: list numbering is stripped, full-width characters become
 * ASCII, and punctuation becomes spaces. check then requires letters only and counts exact and
 * near matches through Bip39Words. It assigns PASS, LIKELY or SURE, and SURE requires a verified
 * BIP39 checksum. judge and describe rerun check on every call, while blockForStego and
 * stegoBlockReason look only for the longest run of consecutive dictionary hits, which works even
 * when other text surrounds the words.
 */
package com.dalvivex.app;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * 判斷一段文字是不是一串錢包助記詞（BIP39）。
 * 每個詞先做精確比對，不中再做「近似」比對（只差一個字母）。
 * 「命中」= 精確 + 近似。
 * 等級：PASS / LIKELY / SURE。SURE = 全部精確命中且校驗位合法。
 */
final class MnemonicGuard {

    /**
     * Levels are ordered so a larger value is a stronger signal; judge returns one of these three.
     */
    static final int PASS = 0;
    static final int LIKELY = 1;
    static final int SURE = 2;

    /**
     * Fewer tokens than this after splitting always makes check return PASS.
     */
    private static final int MIN_WORDS = 5;
    /** 連續字典命中（精+近）達此閾值直接判定為助記詞。 */
    static final int STEGO_MIN_RUN = 10;
    /**
     * A token outside 3..MAX_WORD_LEN letters makes check return PASS and resets the run in
     * longestDictRun.
     */
    private static final int MAX_WORD_LEN = 10;
    /**
     * Each length gives n*11 bits that split into 32 entropy bits per checksum bit in checksumOk.
     */
    private static final int[] BIP39_LENGTHS = {12, 15, 18, 21, 24};

    /**
     * normalize turns these characters into spaces, and check rejects text containing them; digits
     * are listed but normalize keeps them, so a leftover digit still forces PASS.
     */
    private static final HashSet<String> NOT_WORD_CHARS = new HashSet<>(
            Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                    ".", ",", ":", ";", "!", "?", "(", ")", "[", "]", "{", "}",
                    "\"", "'", "/", "\\", "|", "=", "+", "_",
                    "*", "&", "^", "%", "$", "#", "@", "~", "`", "<", ">",
                    "，", "。", "、", "：", "；"));

    private MnemonicGuard() {}

    /** 取得防守等級：PASS / LIKELY / SURE。 */
    static int judge(String text) {
        // Runs the whole check on each call; nothing is cached.
        return check(text).level;
    }

    /** 依判定結果回傳給使用者看的說明；PASS 時回空字串。 */
    static String describe(String text) {
        // Branches follow the verdict: SURE first, then every token in the dictionary (with near
        // matches, with a failed checksum at a standard length, or all exact at another length),
        // then partial hits; each message embeds the token count and the dictionary size.
        Verdict v = check(text);
        if (v.level == PASS) return "";
        int total = Bip39Words.size();
        if (v.level == SURE) {
            return I18n.t("\u8fd9 ") + v.words + I18n.t(" \u4e2a\u8bcd\u5168\u90e8\u6765\u81ea\u94b1\u5305\u52a9\u8bb0\u8bcd\u6807\u51c6\u8bcd\u8868\uff08")
                    + total + I18n.t(" \u4e2a\u8bcd\uff09\uff0c")
                    + I18n.t("\u800c\u4e14\u6821\u9a8c\u4f4d\u4e5f\u5bf9\u5f97\u4e0a \u2014\u2014 \u53ef\u4ee5\u786e\u5b9a\uff0c\u8fd9\u5c31\u662f\u4e00\u4e32\u52a9\u8bb0\u8bcd\u3002");
        }
        // When hit equals words and fuzzy is 0, every token matched exactly, so at a standard
        // length only a failed checksum kept the verdict from SURE.
        if (v.hit == v.words) {
            if (v.fuzzy > 0) {
                return I18n.t("\u8fd9 ") + v.words + I18n.t(" \u4e2a\u8bcd\u57fa\u672c\u90fd\u51fa\u81ea\u94b1\u5305\u52a9\u8bb0\u8bcd\u6807\u51c6\u8bcd\u8868\uff08")
                        + total + I18n.t(" \u4e2a\u8bcd\uff09\uff0c")
                        + I18n.t("\u5176\u4e2d ") + v.fuzzy + I18n.t(" \u4e2a\u53ea\u5dee\u4e00\u4e2a\u5b57\u6bcd \u2014\u2014 \u591a\u534a\u662f\u8f93\u5165\u6cd5\u81ea\u52a8\u6539\u7684\uff0c\u6216\u6284\u9519\u4e86\u4e00\u4e2a\u5b57\u6bcd\u3002\n")
                        + I18n.t("\u5bf9\u52a9\u8bb0\u8bcd\u6765\u8bf4\uff0c\u5dee\u4e00\u4e2a\u5b57\u6bcd\u5c31\u6c38\u8fdc\u627e\u4e0d\u56de\u8d44\u4ea7\uff0c\u66f4\u8981\u5c0f\u5fc3\u3002");
            }
            if (isBip39Length(v.words)) {
                return I18n.t("\u8fd9 ") + v.words + I18n.t(" \u4e2a\u8bcd\u5168\u90e8\u6765\u81ea\u94b1\u5305\u52a9\u8bb0\u8bcd\u6807\u51c6\u8bcd\u8868\uff08")
                        + total + I18n.t(" \u4e2a\u8bcd\uff09\uff0c")
                        + I18n.t("\u53ea\u662f\u6821\u9a8c\u4f4d\u5bf9\u4e0d\u4e0a \u2014\u2014 \u591a\u534a\u662f\u6284\u9519\u6216\u6f0f\u4e86\u4e00\u4e2a\u8bcd\u3002\n")
                        + I18n.t("\u5bf9\u52a9\u8bb0\u8bcd\u6765\u8bf4\uff0c\u9519\u4e00\u4e2a\u8bcd\u5c31\u6c38\u8fdc\u627e\u4e0d\u56de\u8d44\u4ea7\uff0c\u66f4\u8981\u5c0f\u5fc3\u3002");
            }
            return I18n.t("\u8fd9 ") + v.words + I18n.t(" \u4e2a\u8bcd\u5168\u90e8\u6765\u81ea\u94b1\u5305\u52a9\u8bb0\u8bcd\u6807\u51c6\u8bcd\u8868\uff08")
                    + total + I18n.t(" \u4e2a\u8bcd\uff09\u3002");
        }
        // Reached when a LIKELY verdict has tokens that are neither exact nor near; the message
        // reports how many did match.
        if (v.hit > 0) {
            return I18n.t("\u8fd9 ") + v.words + I18n.t(" \u4e2a\u82f1\u6587\u8bcd\u91cc\uff0c\u6709 ") + v.hit
                    + I18n.t(" \u4e2a\u6765\u81ea\u94b1\u5305\u52a9\u8bb0\u8bcd\u6807\u51c6\u8bcd\u8868\uff08") + total
                    + I18n.t(" \u4e2a\u8bcd\uff09\u2014\u2014 \u591a\u534a\u662f\u6284\u9519\u6216\u6f0f\u4e86\u4e00\u4e2a\u8bcd\u3002\n")
                    + I18n.t("\u5bf9\u52a9\u8bb0\u8bcd\u6765\u8bf4\uff0c\u9519\u4e00\u4e2a\u8bcd\u5c31\u6c38\u8fdc\u627e\u4e0d\u56de\u8d44\u4ea7\uff0c\u66f4\u8981\u5c0f\u5fc3\u3002");
        }
        return "";
    }

    /** 標準化之後的詞數。 */
    static int wordCount(String text) {
        // Counts tokens of the normalized text without lowercasing or validating them, so "1.
        // abandon 2. ability" gives 2 because the ordinals are stripped first.
        if (text == null) return 0;
        String s = normalize(text).trim();
        if (s.isEmpty()) return 0;
        return s.split("\\s+").length;
    }

    /**
     * Result of one check call; on any early return the counts stay 0 and level stays PASS, which
     * is how describe ends up returning an empty string.
     */
    private static final class Verdict { int level; int words; int hit; int hard; int fuzzy; boolean checksumOk; }

    /** 內部統一檢查：算出精確 / 近似命中數並定出等級。 */
    private static Verdict check(String text) {
        Verdict v = new Verdict();
        if (text == null) return v;
        String norm = normalize(text).trim();
        if (norm.isEmpty()) return v;
        // Every non-space character must be an ASCII letter; anything else left after normalize,
        // such as a digit or a CJK character, ends the check with PASS.
        for (int i = 0; i < norm.length(); i++) {
            char c = norm.charAt(i);
            if (Character.isWhitespace(c)) continue;
            if (c > 0x7F) return v;
            if (NOT_WORD_CHARS.contains(String.valueOf(c))) return v;
            if (!Character.isLetter(c)) return v;
        }
        // Locale.ROOT keeps lowercasing independent of the device locale.
        String lower = norm.toLowerCase(Locale.ROOT);
        String[] words = lower.split("\\s+");
        if (words.length < MIN_WORDS) return v;
        v.words = words.length;

        // 同一個短詞（≤3 字母）重複整串，不算助記詞
        boolean allSame = true; String first = null;
        for (String w : words) {
            // One token of bad length rejects the whole text, for example "a" or an 11-letter
            // word.
            if (w.length() < 3 || w.length() > MAX_WORD_LEN) return v;
            if (first == null) first = w;
            else if (!w.equals(first)) allSame = false;
        }
        // Example: "cat cat cat cat cat" is PASS, while five repeats of a longer word go on to
        // scoring.
        if (allSame && first != null && first.length() <= 3) return v;

        // near is tried only for tokens that are not exact, so each token counts at most once.
        int exact = 0, fuzzy = 0;
        for (String w : words) {
            if (Bip39Words.has(w)) exact++;
            else if (Bip39Words.near(w)) fuzzy++;
        }
        int hit = exact + fuzzy;
        v.hard = exact; v.hit = hit; v.fuzzy = fuzzy;

        // 全部精確命中 + 合法助記詞長度 → 試校驗位
        if (exact == words.length && isBip39Length(words.length)) {
            // The checksum is tried only when every token is exact, because it needs a word index
            // for each one.
            v.checksumOk = checksumOk(words);
            if (v.checksumOk) { v.level = SURE; return v; }
        }
        // All exact but with a nonstandard length or a failed checksum still counts as LIKELY.
        if (exact == words.length) { v.level = LIKELY; return v; }

        // 最多 3 個詞不在表內，其中最多 1 個連近似都不是
        int unknown = words.length - exact - fuzzy;
        if (words.length >= MIN_WORDS && words.length - exact <= 3 && unknown <= 1) {
            v.level = LIKELY; return v;
        }
        // 合法助記詞長度下，最多差 2 個精確詞（差 2 個時須都是近似）
        if (isBip39Length(words.length) && exact >= words.length - 2
                && (exact >= words.length - 1 || hit == words.length)) {
            v.level = LIKELY; return v;
        }

        v.level = PASS;
        return v;
    }

    /** 標準化：去掉 `N.` 之類的序號 + 全形轉半形 + 非字元與中文標點轉空格。 */
    private static String normalize(String text) {
        // Null and empty both give "", so callers only need the trim and isEmpty test.
        if (text == null || text.isEmpty()) return "";
        // Replaces one- or two-digit list numbering with a space. The number may have an optional
        // opening parenthesis and is followed by . 、 ) ） ] : or ：, so "(1) abandon 2. ability"
        // becomes space-separated words; other numbers stay.
        String noOrdinal = text.replaceAll("\\(?\\d{1,2}\\s*[.、)）\\]\\]:：]\\s*", " ");
        StringBuilder sb = new StringBuilder(noOrdinal.length());
        for (int i = 0; i < noOrdinal.length(); i++) {
            char c = noOrdinal.charAt(i);
            // Subtracting 0xFEE0 maps the full-width ASCII block onto ordinary ASCII, e.g.
            // full-width A (U+FF21) becomes 'A'.
            if (c >= 0xFF01 && c <= 0xFF5E) c = (char) (c - 0xFEE0);
            // Any Unicode space, including the ideographic space, becomes a plain space so the
            // later \\s+ split sees it.
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) sb.append(' ');
            else if (c == '、' || c == '，' || c == '。' || c == '；' || c == '：') sb.append(' ');
            else if (c >= '0' && c <= '9') sb.append(c);
            else if (NOT_WORD_CHARS.contains(String.valueOf(c))) sb.append(' ');
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 連續命中（精+近）≥ {@link #STEGO_MIN_RUN} 視為整段助記詞連片而來，直接擋。
     */
    static boolean blockForStego(String text) {
        if (text == null) return false;
        // Empty or whitespace-only input is never blocked.
        if (normalize(text).trim().isEmpty()) return false;
        // Unlike check, this accepts text of any content, so ten consecutive dictionary words
        // inside a longer sentence are enough.
        return longestDictRun(text) >= STEGO_MIN_RUN;
    }

    /** 連續字典詞（精或近）最長 run */
    private static int longestDictRun(String text) {
        // Normalized and lowercased the same way as in check, but with no character validation.
        String norm = normalize(text).trim().toLowerCase(Locale.ROOT);
        if (norm.isEmpty()) return 0;
        String[] words = norm.split("\\s+");
        int best = 0, cur = 0;
        for (String w : words) {
            // A token of bad length resets the current run instead of rejecting the text.
            if (w.length() < 3 || w.length() > MAX_WORD_LEN) { cur = 0; continue; }
            // A hit extends the run and any miss resets it, so 9 hits, one miss, then 9 hits gives
            // best 9, not 18.
            if (Bip39Words.has(w) || Bip39Words.near(w)) {
                cur++;
                if (cur > best) best = cur;
            } else cur = 0;
        }
        return best;
    }

    /** 計算只由 ASCII 英文字母組成的詞數。 */
    private static int countEnWords(String text) {
        if (text == null || text.isEmpty()) return 0;
        int c = 0;
        // Counts tokens made only of A–Z or a–z without normalizing, e.g. "hello 世界 abc1 ok" gives
        // 2; empty tokens from leading whitespace are skipped.
        for (String w : text.split("\\s+")) {
            if (w.isEmpty()) continue;
            boolean ok = true;
            for (int i = 0; i < w.length(); i++) {
                char ch = w.charAt(i);
                if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))) { ok = false; break; }
            }
            if (ok) c++;
        }
        return c;
    }

    /**
     * 連續命中達 {@link #STEGO_MIN_RUN} 時回傳擋下的原因，否則回傳 {@link #describe} 的結果。
     */
    static String stegoBlockReason(String text) {
        if (text == null) return "";
        // The raw text is passed in, and longestDictRun normalizes it itself.
        int run = longestDictRun(text);
        if (run >= STEGO_MIN_RUN) {
            return I18n.t("\u4f60\u8f93\u5165\u7684\u8fd9\u6bb5\u8bdd\u91cc\uff0c\u6709\u8fde\u7eed ") + run
                    + I18n.t(" \u4e2a\u8bcd\u5168\u90e8\u6765\u81ea\u94b1\u5305\u52a9\u8bb0\u8bcd\u6807\u51c6\u8bcd\u8868\uff08")
                    + Bip39Words.size() + I18n.t(" \u4e2a\u8bcd\uff09\u2014\u2014 \u8fd9\u662f\u4e00\u4e32\u52a9\u8bb0\u8bcd\u3002");
        }
        // Below the threshold the reason is whatever describe returns, which can be an empty
        // string.
        return describe(text);
    }

    private static boolean isBip39Length(int n) {
        for (int b : BIP39_LENGTHS) if (b == n) return true;
        return false;
    }

    /** 完整 BIP39 checksum 校驗 */
    private static boolean checksumOk(String[] words) {
        int n = words.length;
        if (!isBip39Length(n)) return false;
        // Example: 12 words give 132 bits, 128 entropy and 4 checksum bits; 24 words give 264, 256
        // and 8.
        int total = n * 11;
        int entBits = (total * 32) / 33;
        int csBits = total - entBits;
        byte[] all = new byte[total];
        for (int i = 0; i < n; i++) {
            // Each word index fills 11 bits, most significant first; a word without an index makes
            // the result false.
            int idx = Bip39Words.indexOf(words[i]);
            if (idx < 0) return false;
            for (int j = 0; j < 11; j++) {
                all[i * 11 + j] = (byte) ((idx >> (10 - j)) & 1);
            }
        }
        // For every accepted length entBits is a multiple of 8, so each entropy bit has a byte
        // slot.
        byte[] entBytes = new byte[entBits / 8];
        for (int i = 0; i < entBits; i++) {
            if (all[i] == 1) entBytes[i / 8] |= (1 << (7 - (i % 8)));
        }
        try {
            // Under the BIP39 rule, the checksum is the first csBits bits of the SHA-256 of the
            // entropy bytes, and these are compared bit by bit with the phrase's trailing bits.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(entBytes);
            for (int i = 0; i < csBits; i++) {
                int computed = (digest[i / 8] >> (7 - (i % 8))) & 1;
                int claimed = all[entBits + i];
                if (computed != claimed) return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

}
