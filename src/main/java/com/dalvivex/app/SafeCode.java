/*
 * Creates and validates activation codes, records activation state on the device, and guards two
 * owner secrets with separate lockouts. Each code is QRV plus a random 12-character body over a
 * 32-symbol alphabet, then optional fields (a 4-character expiry day, a 5-character duration, a
 * 3-character trial count), then a 4-character HMAC-SHA256 check. Only the normalized length picks
 * the layout, so expiryOf, durationDaysOf and trialOf parse by length and recompute the check
 * before trusting any field. Activation data, trial counters, failure counts, lock deadlines and
 * the owner password hash share one SharedPreferences file, while generated-code records live in a
 * second. The owner dialogs chain from ownerChannel through the generation-key check or the stored
 * password, and both paths end in markActivated and then the callback.
 */
package com.dalvivex.app;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 激活码体系：
 *   永久码：QRV-XXXX-XXXX-XXXX-XXXX（12 位主体 + 4 位校验）
 *   限时码：QRV-XXXX-XXXX-XXXX-XXXX-XXXX（12 位主体 + 4 位到期天数 + 4 位校验）
 *   时长码：12 位主体 + 5 位有效天数 + 4 位校验（可另带 3 位试用次数）
 *   带试用次数的永久码：12 位主体 + 3 位试用次数 + 4 位校验
 * 校验码取 HMAC-SHA256 的前 4 字节映射到字母表；到期天数以本地时区 2020-01-01 为基准。
 */
public final class SafeCode {
    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private SafeCode() {}

    // 校验码的 HMAC 密钥
    private static final String SECRET = "DalviVex#SafeCode#v10.22#Owner-Only";

    /** 生成密钥校验用的 PBKDF2 盐（16 字节） */
    private static final String GEN_SALT_HEX = "2ABD6D8306E8BA8463DC4E64C6EF5EDC";
    /** 合法生成密钥的 PBKDF2 哈希 */
    private static final String[] GEN_HASH_HEX = new String[]{
        "a68530bfd9d3cd80fc0b1da8c516b73842243fa24ddc15dd5d60959ac698212e",
        "22b06ac8e56cdb8544237d3c7286137f14b07399a7b2cd6517cdc40e64e17af9"
    };

    /** PBKDF2 迭代次数 */
    private static final int PBKDF2_ITER = 600000;

    /** 旧版管理密码的 PBKDF2 迭代次数，仅用于兼容旧哈希 */
    private static final int PBKDF2_ITER_LEGACY = 10000;

    /** 生成密钥连续输错上限 */
    private static final int GEN_MAX_FAILS  = 3;
    /** 生成密钥输错达上限后的锁定时长：5 分钟 */
    private static final long GEN_LOCK_MS   = 300000L;
    /** 生成密钥校验的 PBKDF2 迭代次数 */
    private static final int GEN_ITER       = 600000;
    /**
     * Counter and deadline for wrong generation-key attempts. They sit in the license file beside
     * the activation-code and owner counters, and each pair is kept apart so one lockout never
     * touches the others.
     */
    private static final String KEY_GEN_FAIL = "gen_fail_count";
    private static final String KEY_GEN_LOCK = "gen_lock_until";

    /** SharedPreferences 文件名：激活状态、试用次数、管理密码 */
    private static final String SP_NAME = "dalvivex_license";

    /** 生成记录所在的 SharedPreferences 文件名 */
    private static final String SP_RECORDS = "dalvivex_safecodes";

    /** 生成记录列表 */
    private static final String KEY_RECORDS = "records";
    /**
     * Records are saved as one string joined by newlines, so each record must stay on a single
     * line or it loads back as two records.
     */
    private static final String REC_SEP = "\n";                   // 记录间分隔
    private static final String FIELD_SEP = "\t";                 // 激活码与备注之间

    private static final String KEY_ACTIVATED   = "activated";
    private static final String KEY_CODE        = "code";         // 激活码
    /**
     * markActivated stores 0 both for permanent codes and for any code that expiryOf rejects.
     * isActivated and isExpired compare a positive value against the current time.
     */
    private static final String KEY_EXPIRY      = "expiry";       // 0=永久；>0=到期时间戳
    private static final String KEY_FAIL_COUNT  = "fail_count";   // 激活码输错次数
    private static final String KEY_LOCK_UNTIL  = "lock_until";   // 激活码输错锁定截止时间
    /** 管理密码的输错次数与锁定时间（与 fail_count 分开记） */
    private static final String KEY_OWNER_FAIL  = "owner_fail_count";
    private static final String KEY_OWNER_LOCK  = "owner_lock_until";

    /**
     * Shared by the activation-code and owner-password lockouts: the fifth wrong entry in a row
     * locks input for 60 seconds.
     */
    public static final long LOCK_MS = 60_000L;                   // 1 分钟
    public static final int MAX_FAILS = 5;
    /**
     * Equals the longest normalized layout, the 24-character duration code with a trial count.
     */
    public static final int MAX_INPUT_LEN = 24;

    /**
     * Lengths count normalized characters after the QRV prefix is cut. The five totals 16, 19, 20,
     * 21 and 24 all differ, which is what lets parsing choose a layout from length alone.
     */
    private static final int TOTAL_LEN = 16;     // 永久码长度
    private static final int TIMED_TOTAL_LEN = 20;   // 限时码长度（含 4 位天数）
    private static final int DURATION_TOTAL_LEN = 21;  // 时长码总长度（含 5 位有效天数）
    private static final int DURATION_T_TOTAL_LEN = 24; // 带试用次数的时长码总长度（12+5+3+4）
    private static final int PERPETUAL_T_TOTAL_LEN = 19; // 带试用次数的永久码总长度（12+3+4）
    private static final int BODY_LEN  = 12;
    /**
     * Each field character holds 5 bits as an alphabet index. Three characters reach 2^15 − 1 =
     * 32767, four reach 2^20 − 1 = 1048575, and five reach 2^25 − 1 = 33554431.
     */
    private static final int DAYS_LEN  = 4;      // 到期天数部分长度
    private static final int TRIAL_LEN = 3;      // 试用次数部分长度（最大 32767）
    private static final int CHECK_LEN = 4;
    private static final int DUR_LEN   = 5;      // 有效天数部分长度（25 位、最大 33554431 天）
    /**
     * Fixed 24-hour day used for all day arithmetic against DAY0_MS.
     */
    private static final long DAY_MS   = 86400000L;

    /** 天数基准：本地时区 2020-01-01 00:00:00 */
    private static final long DAY0_MS  = localMidnight2020();
    /** 字母表 —— 去掉易混的 0/O/1/I */
    private static final String ALPHABET =
        "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * Uses the default Calendar, so the base instant follows the device time zone when the class
     * loads. The same encoded day therefore maps to a different absolute instant on devices in
     * other zones.
     */
    private static long localMidnight2020() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(2020, java.util.Calendar.JANUARY, 1, 0, 0, 0);
        // The six-argument set leaves the current milliseconds in place, so they are cleared
        // explicitly.
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** 激活码方案 */
    public enum Plan {
        /**
         * generate(Plan) maps HALF_YEAR to 183 days and ONE_YEAR to 365, and treats null like
         * PERPETUAL.
         */
        PERPETUAL,   // 永久（永不过期）
        HALF_YEAR,   // 半年期
        ONE_YEAR     // 一年期
    }

    /** 各方案对应的有效天数 */
    public static final int DAYS_ONE_YEAR = 365;
    public static final int DAYS_HALF_YEAR = 183;

    /** 生成永久码（12 位主体 + 4 位校验） */
    public static String generate() {
        // The body is 12 independent SecureRandom picks from 32 symbols, 60 random bits in all.
        // The check covers the body alone, and the 16 characters print as QRV plus four groups of
        // 4.
        SecureRandom rng = new SecureRandom();
        StringBuilder body = new StringBuilder(BODY_LEN);
        for (int i = 0; i < BODY_LEN; i++) {
            body.append(ALPHABET.charAt(rng.nextInt(ALPHABET.length())));
        }
        String check = checkFor(body.toString());
        String full = body + check;
        return "QRV" + "-" + full.substring(0,4) + "-" + full.substring(4,8)
            + "-" + full.substring(8,12) + "-" + full.substring(12,16);
    }

    /**
     * 按方案生成：PERPETUAL → 永久码；HALF_YEAR/ONE_YEAR → generateDuration。
     */
    public static String generate(Plan plan) {
        if (plan == null || plan == Plan.PERPETUAL) return generate();
        int days = (plan == Plan.HALF_YEAR) ? DAYS_HALF_YEAR : DAYS_ONE_YEAR;
        return generateDuration(days);
    }

    /**
     * The setters keep limits within 0 to 9999. The default of 5 applies until a limit is stored.
     */
    public static final int TRIAL_LIMIT_DEFAULT = 5;
    public static final int TRIAL_LIMIT_MIN = 0;
    public static final int TRIAL_LIMIT_MAX = 9999;
    private static final String KEY_TRIAL_LIMIT   = "trial_limit";
    /**
     * The used-trial count has its own key, and no method here resets it. Raising the limit
     * restores remaining uses; lowering it below the count leaves 0.
     */
    private static final String KEY_TRIAL_COUNT   = "trial_enc_count";

    public static int getTrialLimit(Context ctx) {
        return sp(ctx).getInt(KEY_TRIAL_LIMIT, TRIAL_LIMIT_DEFAULT);
    }
    /**
     * An out-of-range value is rejected and leaves the stored limit unchanged. markActivated
     * passes codes' trial counts here, and encodeTrial has already capped those at 9999.
     */
    public static boolean setTrialLimit(Context ctx, int n) {
        if (n < TRIAL_LIMIT_MIN || n > TRIAL_LIMIT_MAX) return false;
        sp(ctx).edit().putInt(KEY_TRIAL_LIMIT, n).apply();
        return true;
    }
    public static int trialUsed(Context ctx) {
        return sp(ctx).getInt(KEY_TRIAL_COUNT, 0);
    }
    public static int trialsLeft(Context ctx) {
        // Clamped at 0 so a count above a lowered limit never shows as negative; e.g. limit 5 with
        // 7 used gives 0.
        return Math.max(0, getTrialLimit(ctx) - trialUsed(ctx));
    }
    /** 记一次试用，返回剩余次数 */
    public static int noteTrialUse(Context ctx) {
        // The count keeps growing past the limit; e.g. limit 5 with 5 used stores 6 and returns 0.
        // apply() writes to disk asynchronously, but the in-memory preferences show the new value
        // at once.
        int n = trialUsed(ctx) + 1;
        sp(ctx).edit().putInt(KEY_TRIAL_COUNT, n).apply();
        return Math.max(0, getTrialLimit(ctx) - n);
    }

    /**
     * Scan trials use their own counter and limit keys, separate from encryption trials, though
     * markActivated sets both limits to the same value.
     */
    public static final int SCAN_TRIAL_LIMIT_DEFAULT = 5;
    private static final String KEY_SCAN_TRIAL_LIMIT   = "scan_trial_limit";
    private static final String KEY_SCAN_TRIAL_COUNT   = "scan_trial_count";

    public static int getScanTrialLimit(Context ctx) {
        return sp(ctx).getInt(KEY_SCAN_TRIAL_LIMIT, TRIAL_LIMIT_DEFAULT);
    }
    public static boolean setScanTrialLimit(Context ctx, int n) {
        if (n < TRIAL_LIMIT_MIN || n > TRIAL_LIMIT_MAX) return false;
        sp(ctx).edit().putInt(KEY_SCAN_TRIAL_LIMIT, n).apply();
        return true;
    }
    public static int scanTrialUsed(Context ctx) {
        return sp(ctx).getInt(KEY_SCAN_TRIAL_COUNT, 0);
    }
    public static int scanTrialsLeft(Context ctx) {
        return Math.max(0, getScanTrialLimit(ctx) - scanTrialUsed(ctx));
    }
    /** 记一次扫码试用，返回剩余次数 */
    public static int noteScanTrialUse(Context ctx) {
        // Same counting rule as noteTrialUse, applied to the scan counter.
        int n = scanTrialUsed(ctx) + 1;
        sp(ctx).edit().putInt(KEY_SCAN_TRIAL_COUNT, n).apply();
        return Math.max(0, getScanTrialLimit(ctx) - n);
    }

    /** 从 nowMs 起加 durationDays 天，到期取那一天的 23:59:59.999 */
    public static long expiryForActivation(int durationDays, long nowMs) {
        // Adds local calendar days rather than fixed 24-hour blocks. For example, 183 days from
        // any time of day lands on the calendar day 183 days later and is then moved to that day's
        // last millisecond, so the time of activation never shortens the term.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(nowMs);
        c.add(java.util.Calendar.DATE, durationDays);
        // 到期取当天最后一毫秒
        c.set(java.util.Calendar.HOUR_OF_DAY, 23);
        c.set(java.util.Calendar.MINUTE, 59);
        c.set(java.util.Calendar.SECOND, 59);
        c.set(java.util.Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    public static String generateTimed(long expiryTimeMillis) {
        // The expiry becomes a whole day count from DAY0_MS, rounded down. Any instant within a
        // day encodes the same day, and expiryOf later returns that day's last millisecond. The
        // check covers body plus day field, so changing either one invalidates the code.
        SecureRandom rng = new SecureRandom();
        StringBuilder body = new StringBuilder(BODY_LEN);
        for (int i = 0; i < BODY_LEN; i++) {
            body.append(ALPHABET.charAt(rng.nextInt(ALPHABET.length())));
        }
        String daysPart = encodeDays(expiryTimeMillis);
        String check = checkFor(body.toString(), daysPart);
        String full = body + daysPart + check;
        return "QRV" + "-" + full.substring(0,4) + "-" + full.substring(4,8)
            + "-" + full.substring(8,12) + "-" + full.substring(12,16)
            + "-" + full.substring(16,20);
    }

    /**
     * 生成带有效天数的时长码。码格式：12 位主体 + 5 位有效天数 + 4 位校验码 = 21 位。
     * 天数小于 1 时按 1 天算。
     */
    public static String generateDuration(int durationDays) {
        // A zero or negative duration becomes 1, because durationDaysOf rejects a count of 0.
        if (durationDays < 1) durationDays = 1;
        SecureRandom rng = new SecureRandom();
        StringBuilder body = new StringBuilder(BODY_LEN);
        for (int i = 0; i < BODY_LEN; i++) {
            body.append(ALPHABET.charAt(rng.nextInt(ALPHABET.length())));
        }
        // e.g. 183 days encodes as AAAFZ (183 = 5·32 + 23) and 365 as AAALP (11·32 + 13).
        String durPart = encodeDur(durationDays);
        String check = checkFor(body.toString(), durPart);
        String full = body + durPart + check;
        // Groups are 4-4-4-4-5 over 21 characters; normalize drops the hyphens, so grouping plays
        // no part in validation.
        return "QRV" + "-" + full.substring(0,4) + "-" + full.substring(4,8)
            + "-" + full.substring(8,12) + "-" + full.substring(12,16)
            + "-" + full.substring(16,21);
    }

    /** 5 位字符编码有效天数（高位在前、25 位、最大 33554431 天） */
    private static String encodeDur(long days) {
        // Clamping to 0..2^25 − 1 keeps every 5-bit digit a valid alphabet index.
        if (days < 0) days = 0;
        if (days > 33554431L) days = 33554431L;
        StringBuilder sb = new StringBuilder(DUR_LEN);
        // Most significant digit first: i runs from 4 down to 0, shifting by 20, 15, 10, 5 and 0
        // bits.
        for (int i = DUR_LEN - 1; i >= 0; i--) {
            int nib = (int)((days >> (i * 5)) & 0x1F);
            sb.append(ALPHABET.charAt(nib));
        }
        return sb.toString();
    }

    private static long decodeDur(String code) {
        long v = 0;
        for (int i = 0; i < DUR_LEN; i++) {
            // A character outside the alphabet gives -1. Every caller passes substrings of
            // normalized text, which never contain such characters.
            int pos = ALPHABET.indexOf(code.charAt(i));
            if (pos < 0) return -1;
            // Shift-and-or reverses encodeDur; e.g. AAAFZ gives 5·32 + 23 = 183.
            v = (v << 5) | pos;
        }
        return v;
    }

    /**
     * 解出时长码（21 位或带试用次数的 24 位）内的有效天数。校验失败或不是时长码返回 0。
     */
    public static int durationDaysOf(String raw) {
        // Accepts only the 21- and 24-character layouts. It recomputes the check over the duration
        // and trial fields together, the same string generateWithTrial signs, and only then
        // decodes the day count.
        if (raw == null) return 0;
        String norm = normalize(raw);
        // Q, R and V are alphabet letters, so the prefix survives normalize and has to be cut
        // here.
        if (norm.startsWith("QRV")) norm = norm.substring(3);
        int len = norm.length();
        if (len != DURATION_TOTAL_LEN && len != DURATION_T_TOTAL_LEN) return 0;
        String body = norm.substring(0, BODY_LEN);
        String durPart = norm.substring(BODY_LEN, BODY_LEN + DUR_LEN);
        String trialPart = "";
        if (len == DURATION_T_TOTAL_LEN) {
            trialPart = norm.substring(BODY_LEN + DUR_LEN, BODY_LEN + DUR_LEN + TRIAL_LEN);
        }
        // Once the lengths are fixed, whatever follows the body and fields is the 4-character
        // check.
        String provided = norm.substring(BODY_LEN + DUR_LEN + trialPart.length());
        if (!constantEquals(provided, checkFor(body, durPart + trialPart))) return 0;
        long days = decodeDur(durPart);
        // A count of 0 days is treated as not a duration code, matching generateDuration's minimum
        // of 1.
        if (days < 1L) return 0;
        // Five digits top out at 33554431, well below Integer.MAX_VALUE, so this clamp just keeps
        // the int cast in range.
        if (days > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) days;
    }

    /**
     * Same base-32 decoding over 3 characters, giving 0..32767; e.g. AAF gives 5.
     */
    private static int decodeTrial(String code) {
        int v = 0;
        for (int i = 0; i < TRIAL_LEN; i++) {
            int pos = ALPHABET.indexOf(code.charAt(i));
            if (pos < 0) return -1;
            v = (v << 5) | pos;
        }
        return v;
    }

    /** 解出码内的试用次数；码里没有此字段或校验失败返回 -1 */
    public static int trialOf(String raw) {
        // Two layouts carry a trial field: 19 characters (permanent with trial) and 24 (duration
        // with trial). Any other length, or a check that does not match, returns -1.
        if (raw == null) return -1;
        String norm = normalize(raw);
        if (norm.startsWith("QRV")) norm = norm.substring(3);
        int len = norm.length();
        // 带试用次数的永久码
        if (len == PERPETUAL_T_TOTAL_LEN) {
            String body      = norm.substring(0, BODY_LEN);                // 12 位主体
            String trialPart = norm.substring(BODY_LEN, BODY_LEN + TRIAL_LEN); // 3 位试用次数
            String provided  = norm.substring(BODY_LEN + TRIAL_LEN);      // 4 位校验
            if (!constantEquals(provided, checkFor(body, trialPart))) return -1;
            int t = decodeTrial(trialPart);
            return t >= 0 ? t : -1;
        }
        if (len != DURATION_T_TOTAL_LEN) return -1;
        String body      = norm.substring(0, BODY_LEN);
        String durPart   = norm.substring(BODY_LEN, BODY_LEN + DUR_LEN);
        String trialPart = norm.substring(BODY_LEN + DUR_LEN, BODY_LEN + DUR_LEN + TRIAL_LEN);
        String provided  = norm.substring(BODY_LEN + DUR_LEN + TRIAL_LEN);
        if (!constantEquals(provided, checkFor(body, durPart + trialPart))) return -1;
        long days = decodeDur(durPart);
        // A 24-character code must also decode to at least one day, as in durationDaysOf.
        if (days < 1L) return -1;
        int t = decodeTrial(trialPart);
        return t >= 0 ? t : -1;
    }

    // ============== 内部 ==============

    /** 用「到期时间戳 → 自 DAY0_MS 起的天数」编码。返回 4 位字符串 */
    private static String encodeDays(long expiryMs) {
        // Division truncates, and max(0, …) maps expiries before the base to day 0; e.g. an expiry
        // 10 days and 5 hours after DAY0_MS gives 10.
        long days = Math.max(0, (expiryMs - DAY0_MS) / DAY_MS);
        // Capped at 2^20 − 1 so four 5-bit digits can hold it.
        if (days > 1048575L) days = 1048575L;   // 20 位上限
        StringBuilder sb = new StringBuilder(DAYS_LEN);
        for (int i = DAYS_LEN - 1; i >= 0; i--) {
            int nib = (int)((days >> (i * 5)) & 0x1F);
            sb.append(ALPHABET.charAt(nib));
        }
        return sb.toString();
    }

    private static long decodeDays(String code) {
        long v = 0;
        for (int i = 0; i < DAYS_LEN; i++) {
            int pos = ALPHABET.indexOf(code.charAt(i));
            if (pos < 0) return -1;
            v = (v << 5) | pos;
        }
        return v;
    }

    /**
     * Permanent codes sign the body alone. Every other layout uses the two-argument form, which
     * signs the body and field strings joined together.
     */
    private static String checkFor(String body) {
        return hmac4(body);
    }

    private static String checkFor(String body, String days) {
        return hmac4(body + days);
    }

    /**
     * Takes the first four bytes of HMAC-SHA256 over the UTF-8 message and keeps the low 5 bits of
     * each as an alphabet index, giving 20 bits of check.
     */
    private static String hmac4(String msg) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes("UTF-8"), "HmacSHA256"));
            byte[] h = mac.doFinal(msg.getBytes("UTF-8"));
            StringBuilder cs = new StringBuilder(CHECK_LEN);
            for (int i = 0; i < CHECK_LEN; i++) {
                int b = h[i] & 0x1F;      // 取 0~31 → 字母表 32 位
                cs.append(ALPHABET.charAt(b));
            }
            return cs.toString();
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            // The fallback holds no alphabet characters, while a provided check always comes from
            // normalized input. constantEquals can never match it, so every code is rejected when
            // HMAC is unavailable.
            return "!!!!";
        }
    }

    // ============== 验证 ==============

    /** expiryOf 能解析出到期时间的码即为有效码 */
    public static boolean verify(String raw) {
        // True for permanent (0) and timed (>0) codes. The 21- and 24-character duration codes
        // fall through to expiryOf's final -1.
        return expiryOf(raw) >= 0;
    }

    /**
     * 返回激活码的到期时间戳。
     *  - 0：永久码
     *  - > 0：到期时间戳（毫秒）
     *  - -1：无效码
     */
    public static long expiryOf(String raw) {
        // Dispatches on normalized length: 16 is permanent, 20 is timed, 19 is permanent with
        // trial. Every other length returns -1, including null and empty input.
        if (raw == null) return -1;
        String norm = normalize(raw);
        if (norm.startsWith("QRV")) norm = norm.substring(3);
        // 永久码：12 位主体 + 4 位校验
        if (norm.length() == TOTAL_LEN) {
            String body = norm.substring(0, BODY_LEN);
            String provided = norm.substring(BODY_LEN);
            return constantEquals(provided, checkFor(body)) ? 0 : -1;
        }
        // 限时码：12 位主体 + 4 位天数 + 4 位校验
        if (norm.length() == TIMED_TOTAL_LEN) {
            String body      = norm.substring(0, BODY_LEN);
            String daysCode  = norm.substring(BODY_LEN, BODY_LEN + DAYS_LEN);
            String provided  = norm.substring(BODY_LEN + DAYS_LEN);
            // The check is compared before the day field is decoded, so an altered day count fails
            // here.
            if (!constantEquals(provided, checkFor(body, daysCode))) return -1;
            long days = decodeDays(daysCode);
            if (days < 0) return -1;
            // e.g. day field 10 gives DAY0_MS + 11 days − 1 ms, the last millisecond of day 10
            // counted in fixed 24-hour days.
            return DAY0_MS + days * DAY_MS + DAY_MS - 1;   // 到期日当日 23:59:59.999
        }
        // 带试用次数的永久码：12 位主体 + 3 位试用次数 + 4 位校验
        if (norm.length() == PERPETUAL_T_TOTAL_LEN) {
            String body      = norm.substring(0, BODY_LEN);
            String trialPart = norm.substring(BODY_LEN, BODY_LEN + TRIAL_LEN);
            String provided  = norm.substring(BODY_LEN + TRIAL_LEN);
            // Still reported as permanent; trialOf reads the trial count inside separately.
            return constantEquals(provided, checkFor(body, trialPart)) ? 0 : -1;
        }
        return -1;
    }

    // ============== 显示与归一化 ==============

    /** 到期时间显示：≤ 0 显示「永久」，否则 yyyy-MM-dd */
    public static String fmtExpiry(long ms) {
        // Both 0 and -1 show the permanent label, so callers must check validity before
        // formatting.
        if (ms <= 0) return I18n.t("永久");
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(ms));
    }

    public static String normalize(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder(raw.length());
        String upper = raw.toUpperCase();
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            if (ALPHABET.indexOf(c) >= 0) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Puts a hyphen before every fourth character; e.g. ABCDEFGHJ becomes ABCD-EFGH-J. No QRV
     * prefix is added.
     */
    public static String formatForInput(String normalized) {
        if (normalized == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            if (i > 0 && i % 4 == 0) sb.append('-');
            sb.append(normalized.charAt(i));
        }
        return sb.toString();
    }

    /**
     * XORs every character pair and ORs the results, so the loop runs the full length wherever the
     * first mismatch is. Only null or a length difference exits early.
     */
    private static boolean constantEquals(String a, String b) {
        if (a == null || b == null) return false;
        if (a.length() != b.length()) return false;
        int diff = 0;
        for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }

    // ============== 激活记录（SharedPreferences）==============
    // 保存激活码、激活时间与到期时间戳。

    private static SharedPreferences sp(Context ctx) {
        // Private-mode file holding the activation, trial, lockout and owner-password keys.
        return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isActivated(Context ctx) {
        // The activated flag gates everything. A positive expiry counts as active only while it is
        // still in the future.
        if (!sp(ctx).getBoolean(KEY_ACTIVATED, false)) return false;
        long exp = sp(ctx).getLong(KEY_EXPIRY, 0L);
        return exp == 0 || exp > System.currentTimeMillis();
    }

    /** 已激活但有效期已过 */
    public static boolean isExpired(Context ctx) {
        if (!sp(ctx).getBoolean(KEY_ACTIVATED, false)) return false;
        long exp = sp(ctx).getLong(KEY_EXPIRY, 0L);
        return exp > 0 && exp <= System.currentTimeMillis();
    }

    /**
     * 剩余有效天数。
     *  - 未激活 = 0
     *  - 超过到期时间 = 0
     *  - 没到期 = 距到期时间天数（向上取整）
     *  - 永久激活 = -1
     */
    public static int daysLeft(Context ctx) {
        // -1 from activatedExpiry (not activated) becomes 0, and 0 (permanent) becomes -1.
        long exp = activatedExpiry(ctx);
        if (exp < 0) return 0;
        if (exp == 0) return -1;
        long now = System.currentTimeMillis();
        if (exp <= now) return 0;
        long diff = exp - now;
        // Rounds up: 1 ms left gives 1 day, exactly 1 day gives 1, and 1 day plus 1 ms gives 2.
        long days = (diff + DAY_MS - 1) / DAY_MS;   // ceil
        return (int) days;
    }

    /** 按码自身的到期时间激活；解析不出到期时间的按永久记。 */
    public static void markActivated(Context ctx, String code) {
        // e.g. the placeholder OWNER normalizes to WNER because O is not in the alphabet. That is
        // length 4, so expiryOf gives -1 and the activation is stored as permanent.
        long exp = expiryOf(code);
        markActivated(ctx, code, exp < 0 ? 0L : exp);   // 0 = 永久，>0 = 限时到期时间 ms
    }

    /**
     * 写入激活记录并清零激活码输错计数。
     * @param expiryTimeMs 0 = 永久，>0 = 到期时间戳（毫秒）
     */
    public static void markActivated(Context ctx, String code, long expiryTimeMs) {
        // One editor commits the flag, code, activation time and expiry together, and clears the
        // activation-code fail count and lock. Owner and generation-key counters are left alone.
        sp(ctx).edit()
            .putBoolean(KEY_ACTIVATED, true)
            .putString(KEY_CODE, code == null ? "" : code)
            .putLong("activated_at", System.currentTimeMillis())
            .putLong(KEY_EXPIRY, expiryTimeMs)
            .putInt(KEY_FAIL_COUNT, 0)
            .putLong(KEY_LOCK_UNTIL, 0L)
            .apply();
        // 码内带试用次数时，同时作为加密与扫码的试用上限
        int trial = trialOf(code);
        // trialOf recomputes the check, so only a valid 19- or 24-character code changes the
        // limits. The used counters are kept, so trials left become the new limit minus earlier
        // use.
        if (trial >= 0) {
            setTrialLimit(ctx, trial);
            setScanTrialLimit(ctx, trial);
        }
    }

    public static String activatedCode(Context ctx) {
        return sp(ctx).getString(KEY_CODE, "");
    }

    /**
     * 激活记录里的「到期时间戳」（毫秒）
     *  - 0 = 永久码
     *  - >0 = 限时码的到期时间戳（毫秒）
     *  - 未激活返回 -1
     */
    public static long activatedExpiry(Context ctx) {
        if (!sp(ctx).getBoolean(KEY_ACTIVATED, false)) return -1;
        return sp(ctx).getLong(KEY_EXPIRY, 0L);
    }

    /** 激活时间戳（毫秒）；没有记录返回 0 */
    public static long activatedAt(Context ctx) {
        // Written only by markActivated, which uses the same literal key.
        return sp(ctx).getLong("activated_at", 0L);
    }

    // ============== 暴力防护 ==============

    /** 记录一次激活码错误 → 累加失败次数；达上限则锁定。返回锁定剩余毫秒 */
    public static long noteFailure(Context ctx) {
        // Does not check the current lock itself. On the fifth failure the deadline moves 60 s
        // ahead and the counter restarts at 0. Before that the old deadline is kept, so the result
        // is 0 unless an earlier lock is still running.
        int fails = sp(ctx).getInt(KEY_FAIL_COUNT, 0) + 1;
        long lockUntil = sp(ctx).getLong(KEY_LOCK_UNTIL, 0L);
        if (fails >= MAX_FAILS) {
            lockUntil = System.currentTimeMillis() + LOCK_MS;
            fails = 0;
        }
        sp(ctx).edit()
            .putInt(KEY_FAIL_COUNT, fails)
            .putLong(KEY_LOCK_UNTIL, lockUntil)
            .apply();
        return Math.max(0, lockUntil - System.currentTimeMillis());
    }

    /** 锁定剩余毫秒（未锁定返回 0） */
    public static long lockRemaining(Context ctx) {
        long lockUntil = sp(ctx).getLong(KEY_LOCK_UNTIL, 0L);
        return Math.max(0, lockUntil - System.currentTimeMillis());
    }

    /** 剩余可输错次数 */
    public static int failsLeft(Context ctx) {
        int fails = sp(ctx).getInt(KEY_FAIL_COUNT, 0);
        return Math.max(0, MAX_FAILS - fails);
    }

    // ============== 管理密码（PBKDF2 + 随机盐 + 独立锁定）==============
    // 管理密码以 PBKDF2-HMAC-SHA256 + 随机盐哈希后存本机，不存明文。
    // 「忘记密码」凭生成密钥重新设置。

    private static final String KEY_OWNER_HASH = "owner_pass_hash";
    private static final String KEY_OWNER_SALT = "owner_pass_salt";
    private static final String PBKDF2_ALGO = "PBKDF2WithHmacSHA256";
    private static final String PBKDF2_ALGO_LEGACY = "PBKDF2WithHmacSHA1";

    /** 管理密码最短长度 */
    public static final int OWNER_PASS_MIN = 6;

    /** 是否已设置管理密码 */
    public static boolean hasOwnerPass(Context ctx) {
        String h = sp(ctx).getString(KEY_OWNER_HASH, "");
        return h != null && !h.isEmpty();
    }

    /** 设置管理密码（加盐哈希后存本机），并清零输错计数 */
    public static boolean setOwnerPass(Context ctx, String pass) {
        // Null or short passwords are rejected before any hashing.
        if (pass == null || pass.length() < OWNER_PASS_MIN) return false;
        // A fresh 8-byte salt is drawn on every save and stored as 16 hex characters, next to the
        // 64-character hex form of the 256-bit hash.
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        byte[] hash = pbkdf2(pass.toCharArray(), salt, PBKDF2_ITER);
        // A null hash means PBKDF2 could not run. Nothing is written, so any earlier password
        // stays in effect.
        if (hash == null) return false;
        // Saving also clears the owner fail count and lock.
        sp(ctx).edit()
            .putString(KEY_OWNER_SALT, toHex(salt))
            .putString(KEY_OWNER_HASH, toHex(hash))
            .putInt(KEY_OWNER_FAIL, 0)
            .putLong(KEY_OWNER_LOCK, 0L)
            .apply();
        return true;
    }

    /**
     * 校验本机保存的管理密码。
     *  1. 先按 PBKDF2WithHmacSHA256 / {@link #PBKDF2_ITER} 校验
     *  2. 不符再按旧版 PBKDF2WithHmacSHA1 / {@link #PBKDF2_ITER_LEGACY} 校验
     *  3. 旧版通过时以新参数重新保存
     */
    public static boolean verifyStoredOwnerPass(Context ctx, String pass) {
        // An empty password fails at once without being counted; callers record failures through
        // noteOwnerFailure.
        if (pass == null || pass.isEmpty()) return false;
        SharedPreferences sp = sp(ctx);
        String saltHex = sp.getString(KEY_OWNER_SALT, null);
        String hashHex = sp.getString(KEY_OWNER_HASH, null);
        if (saltHex == null || hashHex == null) return false;
        byte[] salt = fromHex(saltHex);
        if (salt == null) return false;
        // An attempt may run two derivations over the same stored salt: 600000 SHA-256 rounds,
        // then 10000 SHA-1 rounds.
        byte[] actual = pbkdf2(pass.toCharArray(), salt, PBKDF2_ITER);
        if (actual != null && constantEquals(toHex(actual), hashHex)) return true;
        byte[] legacy = pbkdf2(pass.toCharArray(), salt, PBKDF2_ITER_LEGACY, PBKDF2_ALGO_LEGACY);
        if (legacy != null && constantEquals(toHex(legacy), hashHex)) {
            // A legacy match is rehashed with a fresh salt and current parameters. Any error there
            // is swallowed and the login still succeeds, leaving the legacy hash in place.
            try { setOwnerPass(ctx, pass); } catch (Throwable ignored) {}
            return true;
        }
        return false;
    }

    /** 记一次管理密码输错 → 累加次数、达上限即锁定。返回锁定剩余毫秒，未锁定返回 0 */
    public static long noteOwnerFailure(Context ctx) {
        // Same counting and 60-second lock as noteFailure, applied to the owner keys.
        SharedPreferences sp = sp(ctx);
        int fails = sp.getInt(KEY_OWNER_FAIL, 0) + 1;
        long lockUntil = sp.getLong(KEY_OWNER_LOCK, 0L);
        if (fails >= MAX_FAILS) {
            lockUntil = System.currentTimeMillis() + LOCK_MS;
            fails = 0;
        }
        sp.edit()
            .putInt(KEY_OWNER_FAIL, fails)
            .putLong(KEY_OWNER_LOCK, lockUntil)
            .apply();
        return Math.max(0, lockUntil - System.currentTimeMillis());
    }

    /** 管理密码锁定剩余毫秒（未锁定为 0） */
    public static long ownerLockRemaining(Context ctx) {
        return Math.max(0, sp(ctx).getLong(KEY_OWNER_LOCK, 0L)
                           - System.currentTimeMillis());
    }

    /** 管理密码剩余可输错次数 */
    public static int ownerFailsLeft(Context ctx) {
        return Math.max(0, MAX_FAILS - sp(ctx).getInt(KEY_OWNER_FAIL, 0));
    }

    // ---- PBKDF2 ----

    private static byte[] pbkdf2(char[] pass, byte[] salt, int iter) {
        // Owner passwords and the generation-key check both use the SHA-256 variant through this
        // overload.
        return pbkdf2(pass, salt, iter, PBKDF2_ALGO);
    }

    private static byte[] pbkdf2(char[] pass, byte[] salt, int iter, String algorithm) {
        try {
            // Derives 256 bits, which toHex turns into 64 hex characters, the same length as each
            // entry of GEN_HASH_HEX.
            PBEKeySpec spec = new PBEKeySpec(pass, salt, iter, 256);
            SecretKeyFactory f = SecretKeyFactory.getInstance(algorithm);
            return f.generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Returns null when the algorithm or key spec is rejected; every caller treats null as
            // a failed check.
            return null;
        }
    }

    private static String toHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        // %02x prints a byte as its unsigned value, so 0xFF gives ff and every byte yields two
        // digits.
        for (byte b : a) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] fromHex(String s) {
        // Odd-length or non-hex input gives null, which verifyStoredOwnerPass treats as a failed
        // check.
        if (s == null || s.length() % 2 != 0) return null;
        try {
            byte[] r = new byte[s.length() / 2];
            for (int i = 0; i < r.length; i++) {
                r[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
            }
            return r;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 读取生成记录。格式：激活码\t备注，多条以换行分隔。 */
    public static java.util.List<String> loadRecords(Context ctx) {
        // Blank lines are skipped. Each entry is the whole code-tab-note line as stored, not split
        // into its fields.
        SharedPreferences sp = ctx.getSharedPreferences(SP_RECORDS, Context.MODE_PRIVATE);
        String raw = sp.getString(KEY_RECORDS, "");
        java.util.List<String> out = new java.util.ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String line : raw.split(REC_SEP)) {
            if (line == null || line.trim().isEmpty()) continue;
            out.add(line);
        }
        return out;
    }

    /** 在最前面插入一条记录 */
    public static void addRecord(Context ctx, String code, String note) {
        java.util.List<String> all = loadRecords(ctx);
        // Newest first, code and note joined by a tab.
        all.add(0, code + FIELD_SEP + note);
        saveRecords(ctx, all);
    }

    /** 删除一条完整记录 */
    public static boolean removeRecord(Context ctx, String record) {
        java.util.List<String> all = loadRecords(ctx);
        // List.remove drops only the first equal line, so one copy of a duplicate record survives.
        boolean removed = all.remove(record);
        if (removed) saveRecords(ctx, all);
        return removed;
    }

    public static void clearRecords(Context ctx) {
        ctx.getSharedPreferences(SP_RECORDS, Context.MODE_PRIVATE)
            .edit().remove(KEY_RECORDS).apply();
    }

    /**
     * Joins in list order with the same newline that loadRecords splits on.
     */
    private static void saveRecords(Context ctx, java.util.List<String> all) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < all.size(); i++) {
            if (i > 0) sb.append(REC_SEP);
            sb.append(all.get(i));
        }
        ctx.getSharedPreferences(SP_RECORDS, Context.MODE_PRIVATE)
            .edit().putString(KEY_RECORDS, sb.toString()).apply();
    }

    // ============== 分发者通道（激活码管理页入口）==============

    /**
     * 分发者通道入口：
     *   - 已设置管理密码：输入管理密码
     *   - 未设置：先校验生成密钥，再设置管理密码
     * 通过后以占位码 OWNER 激活本机并回调 onActivated。
     */
    public static void ownerChannel(Activity act, Runnable onActivated) {
        // Chooses the path by whether an owner hash is stored.
        if (hasOwnerPass(act)) {
            askStoredPass(act, onActivated);     // 已设置过：输入管理密码
        } else {
            askBootstrap(act, onActivated);     // 未设置过：先校验生成密钥
        }
    }

    /** 首次设置 / 忘记密码：校验生成密钥，通过后进入设置管理密码。 */
    private static void askBootstrap(Activity act, Runnable onActivated) {
        final EditText input = new EditText(act);
        input.setHint(I18n.t("生成密钥"));
        // 明文显示且不给输入建议，便于核对粘贴进来的密钥
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // 允许长按，但菜单只提供全选与粘贴
        input.setLongClickable(true);
        // The selection menu gets a select-all entry that this callback handles. Returning false
        // from onPrepareActionMode means the menu is not refreshed.
        input.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(0, android.R.id.selectAll, 1, I18n.t("全选"));
                return true;
            }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == android.R.id.selectAll) {
                    input.selectAll();
                    mode.finish();
                    return true;
                }
                return false;
            }
            @Override public void onDestroyActionMode(ActionMode mode) {}
        });
        // The insertion menu gets a paste entry whose handler reads the clipboard directly.
        input.setCustomInsertionActionModeCallback(new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(0, android.R.id.paste, 0, I18n.t("粘贴"));
                return true;
            }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == android.R.id.paste) {
                    String clip = null;
                    try {
                        ClipboardManager cm = (ClipboardManager) act
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                        // Only the first clip item is used, converted with coerceToText. A missing
                        // clip, blank text or any thrown error leads to the hint toast.
                        if (cm != null && cm.hasPrimaryClip()
                                && cm.getPrimaryClip() != null
                                && cm.getPrimaryClip().getItemCount() > 0) {
                            CharSequence cs = cm.getPrimaryClip().getItemAt(0)
                                .coerceToText(act);
                            clip = cs == null ? null : cs.toString();
                        }
                    } catch (Throwable ignored) {}
                    if (clip == null || clip.trim().isEmpty()) {
                        Toast.makeText(act,
                            I18n.t("剪贴板是空的，或系统拦截了剪贴板读取。\n")
                            + I18n.t("请先复制生成密钥，再长按输入框 → 粘贴。"),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Replaces the whole field and puts the cursor at the end.
                        input.setText(clip);
                        input.setSelection(input.getText() == null
                            ? 0 : input.getText().length());
                    }
                    mode.finish();
                    return true;
                }
                return false;
            }
            @Override public void onDestroyActionMode(ActionMode mode) {}
        });
        input.setPadding(dp(act, 16), dp(act, 16), dp(act, 16), dp(act, 16));
        I18n.showDlg(new AlertDialog.Builder(act)
            .setTitle(I18n.t("分发者通道 · 首次设置"))
            .setMessage(I18n.t("本机尚未设置管理密码。\n")
                + I18n.t("请输入生成密钥，然后设置一个只有你自己知道的管理密码")
                + I18n.t("（至少 ") + OWNER_PASS_MIN + I18n.t(" 位，以后登录管理页用它）。"))
            .setView(input)
            .setPositiveButton(I18n.t("下一步"), (d, w) -> {
                String raw = input.getText() == null ? "" : input.getText().toString();
                GenCheck r = checkGenKey(act, raw);
                if (r.okFlag()) {
                    askSetupPass(act, onActivated);
                } else if (r.lockRemainingMs() > 0) {
                    // e.g. 300000 ms left shows 301 seconds; the +1 keeps a partial last second
                    // from showing as 0.
                    Toast.makeText(act, I18n.t("尝试次数过多，已锁定 ")
                        + (r.lockRemainingMs() / 1000 + 1) + I18n.t(" 秒"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(act, I18n.t("生成密钥不正确（还剩 ")
                        + r.triesLeft() + I18n.t(" 次）"), Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton(I18n.t("取消"), null));
    }

    /** 设置新管理密码（两次输入一致）。 */
    private static void askSetupPass(Activity act, Runnable onActivated) {
        final EditText et1 = new EditText(act);
        et1.setHint(I18n.t("新管理密码（至少 ") + OWNER_PASS_MIN + I18n.t(" 位）"));
        et1.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Long press is off for both password fields, so no selection or paste menu opens on them.
        et1.setLongClickable(false);
        final EditText et2 = new EditText(act);
        et2.setHint(I18n.t("再输一次"));
        et2.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        et2.setLongClickable(false);
        int pad = dp(act, 16);
        et1.setPadding(pad, pad / 2, pad, pad / 2);
        et2.setPadding(pad, pad / 2, pad, pad / 2);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(et1);
        col.addView(et2);
        I18n.showDlg(new AlertDialog.Builder(act)
            .setTitle(I18n.t("设置管理密码"))
            .setMessage(I18n.t("这个密码只存在本机（加盐哈希，不存明文），")
                + I18n.t("以后登录激活码管理页用它。请自行记好 —— 忘了可用「忘记密码」")
                + I18n.t("凭生成密钥重置。"))
            .setView(col)
            .setPositiveButton(I18n.t("保存并进入"), (d, w) -> {
                String p1 = et1.getText() == null ? "" : et1.getText().toString();
                String p2 = et2.getText() == null ? "" : et2.getText().toString();
                // Length is checked before equality, and either failure returns before anything is
                // saved.
                if (p1.length() < OWNER_PASS_MIN) {
                    Toast.makeText(act, I18n.t("密码至少 ") + OWNER_PASS_MIN + I18n.t(" 位"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!p1.equals(p2)) {
                    Toast.makeText(act, I18n.t("两次输入不一致"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The device is activated with the placeholder OWNER, stored as a permanent
                // activation, only once the hash has been saved; then the callback runs.
                if (setOwnerPass(act, p1)) {
                    // 以占位码 OWNER 标记本机已激活
                    markActivated(act, "OWNER");
                    onActivated.run();
                } else {
                    Toast.makeText(act, I18n.t("设置失败，请重试"), Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton(I18n.t("取消"), null));
    }

    /** 已设置密码 → 输入管理密码进入；锁定期间只提示剩余秒数。 */
    private static void askStoredPass(Activity act, Runnable onActivated) {
        // The owner lock is checked before the dialog is built, so no input is taken during a
        // lock.
        long lockMs = ownerLockRemaining(act);
        if (lockMs > 0) {
            Toast.makeText(act, I18n.t("尝试次数过多，已锁定 ")
                + (lockMs / 1000 + 1) + I18n.t(" 秒"), Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText input = new EditText(act);
        input.setHint(I18n.t("管理密码"));
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setLongClickable(false);
        input.setPadding(dp(act, 16), dp(act, 16), dp(act, 16), dp(act, 16));
        I18n.showDlg(new AlertDialog.Builder(act)
            .setTitle(I18n.t("分发者通道"))
            .setMessage(I18n.t("输入管理密码进入激活码管理页（生成 / 分享激活码）。"))
            .setView(input)
            .setPositiveButton(I18n.t("进入"), (d, w) -> {
                String raw = input.getText() == null ? "" : input.getText().toString();
                if (verifyStoredOwnerPass(act, raw)) {
                    markActivated(act, "OWNER");
                    onActivated.run();
                } else {
                    // On the fifth miss noteOwnerFailure starts the lock, and the toast shows the
                    // full LOCK_MS in seconds, 60.
                    long locked = noteOwnerFailure(act);
                    if (locked > 0) {
                        Toast.makeText(act, I18n.t("尝试次数过多，已锁定 ")
                            + (LOCK_MS / 1000) + I18n.t(" 秒"), Toast.LENGTH_SHORT).show();
                    } else {
                        // ownerFailsLeft reads the counter that noteOwnerFailure just raised; e.g.
                        // after the second miss it shows 3.
                        Toast.makeText(act, I18n.t("密码不正确（还剩 ")
                            + ownerFailsLeft(act) + I18n.t(" 次，用完锁定 60 秒）"),
                            Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .setNeutralButton(I18n.t("忘记密码"), (d, w0) -> askBootstrap(act, onActivated))
            .setNegativeButton(I18n.t("取消"), null));
    }

    /**
     * Converts dp to pixels by display density, truncating; e.g. 16 dp at density 2.75 gives 44
     * px.
     */
    private static int dp(Context c, int v) {
        return (int) (v * c.getResources().getDisplayMetrics().density);
    }

    public static boolean verifyOwnerPass(String pass) {
        return false;
    }

    // ============== 生成密钥校验 ==============
    // 输入经 PBKDF2 后与 GEN_HASH_HEX 中任一哈希相符即通过。
    public static final class GenCheck {
        /**
         * Immutable result of checkGenKey, built only through its three factories so the success,
         * lock and tries-left fields stay consistent.
         */
        public final boolean ok;
        public final long lockRemainMs;   // >0 → 当前锁定剩余毫秒
        public final int failsLeft;       // 锁定时为 0

        private GenCheck(boolean ok, long lockRemainMs, int failsLeft) {
            this.ok = ok; this.lockRemainMs = lockRemainMs; this.failsLeft = failsLeft;
        }
        /**
         * Success reports all three tries as remaining.
         */
        static GenCheck ok() { return new GenCheck(true, 0, GEN_MAX_FAILS); }
        static GenCheck fail(int left) {
            // Negative counts are clamped to 0.
            return new GenCheck(false, 0, Math.max(0, left));
        }
        static GenCheck locked(long remainMs) {
            return new GenCheck(false, remainMs, 0);
        }
        public boolean isLocked()   { return lockRemainMs > 0; }
        public boolean okFlag()         { return ok; }
        public long lockRemainingMs(){ return lockRemainMs; }
        public int triesLeft()       { return failsLeft; }
    }

    /** 只保留可见 ASCII 字符（去掉空白与控制字符） */
    private static String sanitizeKey(String key) {
        // Keeps only character codes 33 to 126, so spaces, tabs, pasted line breaks and non-ASCII
        // characters are removed before hashing; e.g. " ab c\n" becomes "abc".
        if (key == null) return "";
        StringBuilder sb = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c > 32 && c < 127) sb.append(c);
        }
        return sb.toString();
    }

    /** 校验生成密钥；连续输错 GEN_MAX_FAILS 次后锁定 GEN_LOCK_MS。空输入不计次。 */
    public static GenCheck checkGenKey(Context ctx, String key) {
        SharedPreferences sp = sp(ctx);
        long lock = sp.getLong(KEY_GEN_LOCK, 0L);
        long now  = System.currentTimeMillis();
        // An active lock returns before anything is hashed or counted.
        if (lock > now) return GenCheck.locked(lock - now);
        // Blank input reports the remaining tries without raising the counter.
        if (key == null || key.trim().isEmpty()) {
            return GenCheck.fail(GEN_MAX_FAILS - sp.getInt(KEY_GEN_FAIL, 0));
        }

        // The fixed salt and 600000 iterations must match how the stored hashes were derived;
        // changing either makes every key fail.
        byte[] salt = fromHex(GEN_SALT_HEX);
        // Only the sanitized key is hashed, while the blank test above used the raw text. Input
        // made only of non-ASCII characters therefore reaches here as an empty string and is
        // counted as a miss.
        byte[] hash = pbkdf2(sanitizeKey(key).toCharArray(), salt, GEN_ITER);
        boolean ok = false;
        if (hash != null) {
            String got = toHex(hash);
            // Compares against each stored hash in turn and stops at the first match.
            for (String g : GEN_HASH_HEX) {
                if (constantEquals(got, g)) { ok = true; break; }
            }
        }
        if (ok) {
            // Success clears the counter and any expired deadline.
            sp.edit().putInt(KEY_GEN_FAIL, 0).putLong(KEY_GEN_LOCK, 0L).apply();
            return GenCheck.ok();
        }

        int fails = sp.getInt(KEY_GEN_FAIL, 0) + 1;
        // On the third miss the counter resets and a 5-minute lock is stored. The result reports
        // the full GEN_LOCK_MS.
        if (fails >= GEN_MAX_FAILS) {
            sp.edit().putInt(KEY_GEN_FAIL, 0).putLong(KEY_GEN_LOCK, now + GEN_LOCK_MS).apply();
            return GenCheck.locked(GEN_LOCK_MS);
        }
        sp.edit().putInt(KEY_GEN_FAIL, fails).apply();
        return GenCheck.fail(GEN_MAX_FAILS - fails);
    }

    // ============== 带试用次数的码 ==============
    /**
     * 生成带试用次数（取当前试用上限）的码：
     * 永久方案 → 19 位；半年 / 一年方案 → 24 位时长码。
     */
    public static String generateWithTrial(Context ctx, Plan plan) {
        // The trial field is the device's current encryption-trial limit, not a parameter; e.g.
        // the default 5 encodes as AAF.
        int limit = getTrialLimit(ctx);
        SecureRandom rng = new SecureRandom();
        StringBuilder body = new StringBuilder(BODY_LEN);
        for (int i = 0; i < BODY_LEN; i++) {
            body.append(ALPHABET.charAt(rng.nextInt(ALPHABET.length())));
        }
        String trialPart = encodeTrial(limit);
        if (plan == null || plan == Plan.PERPETUAL) {
            String check = checkFor(body.toString(), trialPart);
            String full = body + trialPart + check;
            // 格式：QRV-XXXX-XXXX-XXXX-XXX-XXXX（12位主体-3位试用次数-4位校验）
            return "QRV" + "-" + full.substring(0,4) + "-" + full.substring(4,8)
                + "-" + full.substring(8,12) + "-" + full.substring(12,15)
                + "-" + full.substring(15,19);
        }
        int days = (plan == Plan.HALF_YEAR) ? DAYS_HALF_YEAR : DAYS_ONE_YEAR;
        String durPart = encodeDur(days);
        String trialPartInDur = trialPart;
        // Duration and trial fields are signed together in that order, the same concatenation that
        // durationDaysOf and trialOf recompute.
        String check = checkFor(body.toString(), durPart + trialPartInDur);
        String full = body.toString() + durPart + trialPartInDur + check;
        // 格式：QRV-XXXX-XXXX-XXXX-XXXXX-XXX-XXXX（12位主体-5位天数-3位试用次数-4位校验）
        return "QRV" + "-" + full.substring(0,4) + "-" + full.substring(4,8)
            + "-" + full.substring(8,12) + "-" + full.substring(12,17)
            + "-" + full.substring(17,20) + "-" + full.substring(20,24);
    }

    /** 3 位字符编码试用次数（限制在 0 ~ TRIAL_LIMIT_MAX） */
    private static String encodeTrial(int n) {
        // Clamped to 0..9999, which three 5-bit digits can hold; e.g. 9999 = 9·1024 + 24·32 + 15
        // encodes as K2R.
        if (n < 0) n = 0;
        if (n > TRIAL_LIMIT_MAX) n = TRIAL_LIMIT_MAX;
        if (n > 32767)   n = 32767;
        StringBuilder sb = new StringBuilder(TRIAL_LEN);
        for (int i = TRIAL_LEN - 1; i >= 0; i--) {
            int nib = (n >> (i * 5)) & 0x1F;
            sb.append(ALPHABET.charAt(nib));
        }
        return sb.toString();
    }
}
