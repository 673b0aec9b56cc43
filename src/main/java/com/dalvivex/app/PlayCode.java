/*
 * Wraps text for a QR code as PLAY1: followed by URL-safe, unpadded Base64 of its UTF-8 bytes, a
 * dot, and an optional lowercase SHA-256 hex of a password. wrap builds that string; each reader
 * requires the prefix and splits at the last dot. open returns the text only after checkPassword
 * passes, while peekContent decodes the body with no password check.
 */
package com.dalvivex.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 对二维码正文进行「混淆 + 可选密码」包装，使扫到的人很难秒懂里面装的是什么。
 *
 * <p>格式：<pre>PLAY1:&lt;base64url(内容)&gt;.&lt;密码哈希或空&gt;</pre>
 *
 * <p>这<strong>不是加密</strong>。只是用 Base64 把内容变成看起来像乱码，再用 SHA-256 哈希密码来做一道门——
 * 内容段本身谁都能解出来。
 *
 * <p>正文必须是 {@code PLAY1:} 开头才算。
 */
public final class PlayCode {

    /** 二维码正文固定前缀，用来和普通文本区分开。 */
    public static final String PREFIX = "PLAY1:";

    /** 内容段与密码段的分隔符；密码段是 hex、内容段是 base64url，都不含点，所以拿它切不会错位。 */
    private static final String SEP = ".";

    private PlayCode() {}

    /** 正文是否就是我们编码过的「趣味码」。 */
    public static boolean isPlay(String code) {
        return code != null && code.startsWith(PREFIX);
    }

    /** 把原文包一次并返回最终要写进二维码的字符串。{@code password} 可空/null 表示无口令。 */
    public static String wrap(String plain, String password) {
        // Null text becomes empty, so wrap(null, null) yields just the prefix followed by the dot.
        String body = android.util.Base64.encodeToString(
                (plain == null ? "" : plain).getBytes(StandardCharsets.UTF_8),
                // URL-safe、不换行、无 padding
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
        // An empty password counts as none, which leaves the hash segment empty.
        String pwSeg = (password == null || password.isEmpty()) ? "" : sha256Hex(password);
        // The dot is written even when there is no password, so every wrapped string has a
        // separator.
        return PREFIX + body + SEP + pwSeg;
    }

    /** 这个趣味码是否带口令（空串视为无口令）。 */
    public static boolean hasPassword(String code) {
        if (!isPlay(code)) return false;
        // The last dot is used because the hash segment comes last and the prefix contains no dot.
        int sep = code.lastIndexOf(SEP);
        if (sep < 0) return false; // 格式损坏
        return code.substring(sep + 1).length() > 0;
    }

    /** 校验口令是否匹配；{@code password} 可空。无口令的码传任何值都返回 true。 */
    public static boolean checkPassword(String code, String password) {
        if (!isPlay(code)) return false;
        int sep = code.lastIndexOf(SEP);
        if (sep < 0) return false;
        String stored = code.substring(sep + 1);
        // With no stored hash, any password passes, null included.
        if (stored.isEmpty()) return true; // 未设口令
        // Null is hashed as the empty string, which never matches a hash made by wrap, because
        // wrap stores no hash for an empty password.
        String typed = (password == null) ? "" : password;
        return stored.equals(sha256Hex(typed));
    }

    /**
     * 解出原文。口令错/格式坏返回 null；否则返回保存时放进去的原文（允许为空串）。
     */
    public static String open(String code, String password) {
        if (!isPlay(code)) return null;
        if (!checkPassword(code, password)) return null;
        int sep = code.lastIndexOf(SEP);
        if (sep < 0) return null;
        // The body lies between the prefix and the last dot; a code with no dot has already failed
        // in checkPassword.
        String body = code.substring(PREFIX.length(), sep);
        try {
            // The flags must match wrap's; malformed Base64 throws, and the catch turns that into
            // null.
            byte[] raw = android.util.Base64.decode(body,
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
            return new String(raw, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 不校验口令，直接把内容段解出来；格式坏才返回 null。
     */
    public static String peekContent(String code) {
        if (!isPlay(code)) return null;
        int sep = code.lastIndexOf(SEP);
        if (sep < 0) return null;
        String body = code.substring(PREFIX.length(), sep);
        try {
            byte[] raw = android.util.Base64.decode(body,
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
            return new String(raw, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 返回字符串 UTF-8 字节的 SHA-256 小写十六进制串。 */
    private static String sha256Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte x : d) {
                // Masking with 0xff maps negative bytes to 0..255, and one-digit results get a
                // leading zero, so 0x0a becomes 0a and the 32-byte digest gives 64 characters.
                String h = Integer.toHexString(x & 0xff);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (Throwable t) {
            // 拿不到 SHA-256 时退化成不做口令哈希
            return "plain:" + s.replace(SEP, "_");
        }
    }
}
