/*
 * Builds passphrases by drawing words from PasswordWords.all() with SecureRandom and joining them
 * with single spaces.
 */
package com.dalvivex.app;

import java.security.SecureRandom;

/**
 * 隨機密碼產生器：由詞庫隨機挑 4~8 個詞組成。
 */
final class PasswordGen {

    /** 預設 5 個詞。 */
    static final int DEFAULT_WORDS = 5;

    private PasswordGen() {}

    /**
     * 產生指定詞數的密碼。
     *
     * @param wordCount 詞數。會被 clamp 到 [4, 8]。
     * @return 以空格分隔的詞串。詞庫為空時回空字串。
     */
    static String generate(int wordCount) {
        String[] words = PasswordWords.all();
        if (words.length == 0) return "";
        // Example: a request for 2 becomes 4 and a request for 12 becomes 8.
        int n = Math.max(4, Math.min(8, wordCount));
        SecureRandom rng = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        int last = -1;
        for (int i = 0; i < n; i++) {
            int idx;
            // 避免相鄰兩個詞相同
            do { idx = rng.nextInt(words.length); } while (idx == last && words.length > 1);
            if (sb.length() > 0) sb.append(' ');
            sb.append(words[idx]);
            last = idx;
        }
        return sb.toString();
    }

    /** 產生預設 5 詞密碼。 */
    static String generate() {
        return generate(DEFAULT_WORDS);
    }
}
