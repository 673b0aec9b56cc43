/*
 * Exercises the word lists behind MnemonicGuard and PasswordGen as plain JVM tests. The shipped
 * BIP39 list is hashed in order and each word's index is checked, then judge is fed valid phrases,
 * phrases with a bad checksum or near-miss typos, and ordinary text, and should answer SURE,
 * LIKELY or PASS. blockForStego is checked at the nine/ten list-word boundary, and PasswordGen
 * output is drawn many times to confirm its word count, vocabulary and lack of repeated
 * neighbours.
 */
package com.dalvivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Word lists behind MnemonicGuard and PasswordGen, through their static calls (no Android needed). */
public class WordListsTest {

    /**
     * Eleven "abandon" and then "about": twelve list words that judge accepts as SURE.
     */
    private static final String VALID12 =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";

    /** The shipped list is the standard one: bitcoinj checks the same SHA-256 over the words in order. */
    @Test public void bip39ListIsStandardAndIndexed() throws Exception {
        // Each word is hashed as read, without its line break, so the digest depends on the words
        // and their order.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        int i = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                Bip39Words.class.getResourceAsStream("bip39_english.txt"), StandardCharsets.UTF_8))) {
            for (String w; (w = r.readLine()) != null; i++) {
                md.update(w.getBytes(StandardCharsets.UTF_8));
                // Line position i must equal indexOf, so lookups follow file order starting at 0.
                assertEquals(w, i, Bip39Words.indexOf(w));
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        // Compared with a fixed digest, so any changed, added or reordered word fails here.
        assertEquals("ad90bf3beb7b0eb7e5acd74727dc0da96e0a280a258354e7293fb7e211ac03db", hex.toString());
        assertEquals(2048, i);
        assertEquals(2048, Bip39Words.size());
        assertEquals(0, Bip39Words.indexOf("abandon"));
        assertEquals(2047, Bip39Words.indexOf("zoo"));
        // Lookup is exact: a plural of a list word is not found.
        assertEquals(-1, Bip39Words.indexOf("zoos"));
    }

    @Test public void validMnemonicsAreSure() {
        assertEquals(MnemonicGuard.SURE, MnemonicGuard.judge(VALID12));
        assertEquals(MnemonicGuard.SURE, MnemonicGuard.judge(
                "legal winner thank year wave sausage worth useful legal winner thank yellow"));
        StringBuilder zoo = new StringBuilder();
        for (int i = 0; i < 23; i++) zoo.append("zoo ");
        // Twenty-three "zoo" and then "vote" make a 24-word phrase that judge also rates SURE.
        assertEquals(MnemonicGuard.SURE, MnemonicGuard.judge(zoo + "vote"));
        // Numbering and line breaks are stripped before the words are looked up.
        StringBuilder numbered = new StringBuilder();
        String[] w = VALID12.split(" ");
        // Builds lines like "1. abandon", so judge must strip the numbers and line breaks.
        for (int i = 0; i < w.length; i++) numbered.append(i + 1).append(". ").append(w[i]).append('\n');
        assertEquals(MnemonicGuard.SURE, MnemonicGuard.judge(numbered.toString()));
    }

    @Test public void wrongChecksumAndTyposAreLikely() {
        // Making the last word "abandon" keeps twelve list words but spoils the checksum, which
        // drops the result to LIKELY.
        assertEquals(MnemonicGuard.LIKELY, MnemonicGuard.judge(VALID12.replace("about", "abandon")));
        // Two words one letter off (one left out, one changed): both count through near().
        String typos = VALID12.replaceFirst("abandon", "abandn").replace("about", "abour");
        assertEquals(MnemonicGuard.LIKELY, MnemonicGuard.judge(typos));
        // near accepts one letter dropped ("abandn"), one changed ("abour") or one added
        // ("abandons").
        assertTrue(Bip39Words.near("abandn") && Bip39Words.near("abour") && Bip39Words.near("abandons"));
        // An exact list word is not "near", and neither is a swap of two letters ("abnadon").
        assertFalse(Bip39Words.near("abandon") || Bip39Words.near("abnadon"));
        // The same two words garbled beyond one letter are no longer hits.
        assertEquals(MnemonicGuard.PASS, MnemonicGuard.judge(
                VALID12.replaceFirst("abandon", "xqzvk").replace("about", "qxvzk")));
    }

    @Test public void ordinaryTextDigitsAndShortTextPass() {
        assertEquals(MnemonicGuard.PASS, MnemonicGuard.judge("see you at the station at noon, bring an umbrella"));
        // Digits glued to words stop them counting as list words.
        assertEquals(MnemonicGuard.PASS, MnemonicGuard.judge(
                "abandon1 abandon2 abandon3 abandon4 abandon5 abandon6 abandon7 abandon8 abandon9 abandon0 abandon about"));
        // Four list words are too few to flag.
        assertEquals(MnemonicGuard.PASS, MnemonicGuard.judge("abandon ability able about"));
        assertEquals(MnemonicGuard.PASS, MnemonicGuard.judge("今天天气很好，我们去公园散步吧"));
    }

    @Test public void stegoCatchesTenListWordsInsideText() {
        String nine = "abandon ability able about above absent absorb abstract absurd";
        // "abuse" is the tenth list word; with nine, surrounded by other text, nothing is blocked.
        assertTrue(MnemonicGuard.blockForStego("hi, so it is: " + nine + " abuse, ok? 123"));
        assertFalse(MnemonicGuard.blockForStego("hi, so it is: " + nine + ", ok? 123"));
    }

    @Test public void passwordsDrawFourToEightListWordsNoNeighbourRepeated() {
        String[] all = PasswordWords.all();
        Set<String> vocab = new HashSet<>(Arrays.asList(all));
        // The password vocabulary has at least 200 words and shares none with the BIP39 list, so
        // generated passwords do not look like mnemonics.
        assertTrue(all.length >= 200);
        for (String w : all) assertFalse(w, Bip39Words.has(w));
        // Requests of 1 and 20 words come back as 4 and 8, so the count is clamped to 4..8.
        assertEquals(4, PasswordGen.generate(1).split(" ").length);
        assertEquals(8, PasswordGen.generate(20).split(" ").length);
        assertEquals(PasswordGen.DEFAULT_WORDS, PasswordGen.generate().split(" ").length);
        // 300 draws of 8 words each: every word must be in the vocabulary and differ from the one
        // before it.
        for (int n = 0; n < 300; n++) {
            String pw = PasswordGen.generate(8);
            String[] ws = pw.split(" ");
            for (int i = 0; i < ws.length; i++) {
                assertTrue(ws[i], vocab.contains(ws[i]));
                if (i > 0) assertNotEquals(pw, ws[i - 1], ws[i]);
            }
            // A generated password must never trip the mnemonic check.
            assertEquals(pw, MnemonicGuard.PASS, MnemonicGuard.judge(pw));
        }
    }
}
