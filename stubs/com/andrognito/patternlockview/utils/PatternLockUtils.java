// Small replacement for the PatternLockView library, which is not served here.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.security.MessageDigest;
import java.util.List;

public class PatternLockUtils {

    /** Each dot as its index 0-8 (row * 3 + column), in drawing order. */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder sb = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            sb.append(dot.getRow() * 3 + dot.getColumn());
        }
        return sb.toString();
    }

    public static String patternToMD5(PatternLockView view, List<PatternLockView.Dot> pattern) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(patternToString(view, pattern).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
