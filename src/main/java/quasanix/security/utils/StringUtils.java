/*
 * Tests whether a string is null or has no characters; whitespace alone counts as not empty.
 */
package quasanix.security.utils;

public class StringUtils {

    /**
     * null 或空字符串
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
