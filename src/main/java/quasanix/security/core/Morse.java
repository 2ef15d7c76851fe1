/*
 * Converts text to Morse code and back using parallel tables in which CHARS.charAt(i) is encoded
 * as CODES.get(i). string2Morse walks the text by code point and writes one token per character.
 * morse2String splits on whitespace and maps each token back to a character. Table codes have at
 * most 7 symbols and fallback codes at least 8, so the two kinds never collide.
 */
package quasanix.security.core;

import java.util.Arrays;
import java.util.List;

/**
 * 摩斯电码: 字符之间用空格分隔, 单词之间用 "/";
 * 表外的字符按 Unicode 码点写成二进制 (. 为 0, - 为 1, 至少 8 位), 可以还原
 */
public class Morse {

    /**
     * Position i in CHARS must match position i in CODES, and both hold 54 entries. '/' has its
     * own code "-..-.", distinct from the word separator.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?'!/()&:;=+-_\"$@";
    private static final List<String> CODES = Arrays.asList(
            ".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--",
            "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..",
            "-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----.",
            ".-.-.-", "--..--", "..--..", ".----.", "-.-.--", "-..-.", "-.--.", "-.--.-", ".-...",
            "---...", "-.-.-.", "-...-", ".-.-.", "-....-", "..--.-", ".-..-.", "...-..-", ".--.-.");

    public static String string2Morse(String text) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < text.length(); j = text.offsetByCodePoints(j, 1)) {
            int c = text.codePointAt(j);
            // Only ASCII is uppercased, so "a" encodes as ".-" and decodes as "A". Non-ASCII
            // letters keep their case through the binary fallback.
            int u = c < 128 ? Character.toUpperCase(c) : c;
            int i = CHARS.indexOf(u);
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Only the space character becomes "/"; tabs and newlines take the binary path.
            if (c == ' ') {
                sb.append('/');
            } else if (i >= 0) {
                sb.append(CODES.get(i));
            } else {
                // Example: '#' is code point 35, binary 100011, which is padded to eight symbols
                // as "..-...--".
                String bin = Integer.toBinaryString(c);
                for (int k = bin.length(); k < 8; k++) {
                    sb.append('.');
                }
                sb.append(bin.replace('0', '.').replace('1', '-'));
            }
        }
        return sb.toString();
    }

    public static String morse2String(String morse) {
        StringBuilder sb = new StringBuilder();
        // Splitting on runs of whitespace makes extra spaces harmless. Empty input yields one
        // empty token, which is skipped.
        for (String t : morse.trim().split("\\s+")) {
            int i = CODES.indexOf(t);
            if (t.equals("/")) {
                sb.append(' ');
            } else if (i >= 0) {
                sb.append(CHARS.charAt(i));
            } else if (!t.isEmpty()) {
                // Reads the token as binary, for example "..-...--" becomes 00100011, which is 35,
                // or '#'. A token containing anything other than '.' and '-' makes parseInt throw
                // NumberFormatException.
                sb.appendCodePoint(Integer.parseInt(t.replace('.', '0').replace('-', '1'), 2));
            }
        }
        return sb.toString();
    }
}
