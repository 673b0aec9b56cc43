package com.dalvivex.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * PasswordGen 取詞用的詞庫：幾百個簡短常見的英文詞，全部不在 BIP39 詞表內（產生的密碼不會被 MnemonicGuard 當成助記詞）。
 * 詞庫是隨主程式附帶的純文字檔 password_words.txt（與本類同一個 package 的 classpath 資源），第一次用到時載入一次。
 */
final class PasswordWords {

    private static final String FILE = "password_words.txt";

    private PasswordWords() {}

    private static final class Holder {
        static final String[] WORDS = load();
    }

    /** 全部詞（回傳副本）。 */
    static String[] all() {
        return Holder.WORDS.clone();
    }

    private static String[] load() {
        List<String> out = new ArrayList<>(512);
        try (InputStream in = PasswordWords.class.getResourceAsStream(FILE)) {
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
