/*
 * Derives two app-wide flags: pro status, from the stored subscription expiry, and whether the UI
 * language is Chinese.
 */
package quasanix.security.utils;

import android.content.Context;

import java.util.Locale;

import quasanix.security.application.AppSetting;

public class VersionUtils {

    /**
     * 专业版: 订阅到期时间还没有到
     */
    public static boolean checkPro(Context context) {
        return AppSetting.getExpireTime(context) > System.currentTimeMillis();
    }

    public static boolean isChinese(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Only the language code is compared, so every Chinese region or script variant counts.
        return "zh".equals(locale.getLanguage());
    }
}
