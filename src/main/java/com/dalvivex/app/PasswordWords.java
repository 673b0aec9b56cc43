package com.dalvivex.app;

/**
 * PasswordGen 取词用的词库：几百个简短常见的英文词，全部不在 BIP39 词表内（生成的密码不会被 MnemonicGuard 当成助记词）。
 * 词库是随主程序附带的纯文本文件 password_words.txt（与本类同一个 package 的 classpath 资源），第一次用到时载入一次。
 */
final class PasswordWords {

    private PasswordWords() {}

    private static final class Holder {
        static final String[] WORDS = Bip39Words.load("password_words.txt");
    }

    /** 全部词（返回副本）。 */
    static String[] all() {
        return Holder.WORDS.clone();
    }
}
