/*
 * Turns epoch milliseconds into text in the device's default locale and time zone. One helper
 * builds a fresh SimpleDateFormat on each call, because that class keeps mutable state and must
 * not be shared across threads.
 */
package quasanix.security.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String long2String(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    public static String long2StringNoHour(long time) {
        return format("yyyy/MM/dd", time);
    }

    /**
     * 可用作文件名 (没有 '/' 和 ':')
     */
    public static String long2StringNoHour2(long time) {
        return format("yyyy-MM-dd", time);
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
