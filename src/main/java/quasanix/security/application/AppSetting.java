/*
 * Stores the app's preferences in the private SharedPreferences file "setting" through typed
 * get/set pairs. Each pair shares one string key and gives a default when the key is absent. Every
 * write uses apply except setLastCrashTime, which commits. The lock-app list is a string set that
 * is copied before each change. backupSetting and restoreSetting move a fixed subset of keys to
 * and from an encrypted JSON file of Setting records, keyed by Base64-decoding the MD5.encryptStr
 * result of Aes.seq.
 */
package quasanix.security.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangjie.androidbucket.security.des3.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quasanix.security.core.Aes;
import quasanix.security.core.MD5;
import quasanix.security.db.models.Setting;
import quasanix.security.utils.FileUtils;

/**
 * 应用设置 (SharedPreferences)
 */
public class AppSetting {

    /**
     * Every accessor opens the same file by name, and the platform returns one shared instance per
     * name, so calling this on each access is cheap and all readers see the same in-memory values.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /**
     * The put overloads pick the typed editor call from the argument's static type and save with
     * apply, which updates memory at once and writes to disk in the background. A key must always
     * be read with the type it was written with; for example, calling getLong on a key stored by
     * putInt throws ClassCastException.
     */
    private static void put(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    private static void put(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    private static void put(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    private static void put(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static boolean getIsEnablePattern(Context context) {
        return sp(context).getBoolean("enablePattern", false);
    }

    public static void setIsEnablePattern(Context context, boolean value) {
        put(context, "enablePattern", value);
    }

    public static boolean isFingerprintEnable(Context context) {
        return sp(context).getBoolean("fingerprint", false);
    }

    public static void setFingerprintEnable(Context context, boolean value) {
        put(context, "fingerprint", value);
    }

    public static boolean hasShowWelcome(Context context) {
        return sp(context).getBoolean("showWelcome", false);
    }

    public static void setHasShowWelcome(Context context, boolean value) {
        put(context, "showWelcome", value);
    }

    public static boolean isCamouflage(Context context) {
        return sp(context).getBoolean("camouflage", false);
    }

    public static void setIsCamouflage(Context context, boolean value) {
        put(context, "camouflage", value);
    }

    public static boolean isCacheEnable(Context context) {
        return sp(context).getBoolean("cache", false);
    }

    public static void setCacheEnable(Context context, boolean value) {
        put(context, "cache", value);
    }

    public static boolean getIsDelSrcFile(Context context) {
        return sp(context).getBoolean("delSrcFile", false);
    }

    public static void setIsDelSrcFile(Context context, boolean value) {
        put(context, "delSrcFile", value);
    }

    public static boolean getIsEnableThumb(Context context) {
        // Defaults to true when "thumb" was never written; backupSetting and restoreSetting carry
        // this key.
        return sp(context).getBoolean("thumb", true);
    }

    public static void setIsEnableThumb(Context context, boolean value) {
        put(context, "thumb", value);
    }

    public static boolean isShowSysApps(Context context) {
        return sp(context).getBoolean("showSysApps", false);
    }

    public static void setIsShowSysApps(Context context, boolean value) {
        put(context, "showSysApps", value);
    }

    public static boolean isOriginalTheme(Context context) {
        return sp(context).getBoolean("originalTheme", true);
    }

    public static void setIsOriginalTheme(Context context, boolean value) {
        put(context, "originalTheme", value);
    }

    public static boolean getShowSafeModeInfo(Context context) {
        return sp(context).getBoolean("showSafeModeInfo", true);
    }

    public static void setShowSafeModeInfo(Context context, boolean value) {
        put(context, "showSafeModeInfo", value);
    }

    public static boolean getAuthenticationStatus(Context context) {
        return sp(context).getBoolean("authenticationStatus", true);
    }

    public static void setAuthenticationStatus(Context context, boolean value) {
        put(context, "authenticationStatus", value);
    }

    public static boolean isLightUiEnable(Context context) {
        return sp(context).getBoolean("lightUi", false);
    }

    public static void setEnableAppLock(Context context, boolean value) {
        put(context, "appLock", value);
    }

    public static void setIsShowRootedConfirmDialog(Context context, boolean value) {
        put(context, "showRootedConfirmDialog", value);
    }

    public static void setTestFlag(Context context, boolean value) {
        put(context, "testFlag", value);
    }

    public static String getPattern(Context context) {
        return sp(context).getString("pattern", "");
    }

    public static void setPattern(Context context, String value) {
        put(context, "pattern", value);
    }

    public static String getMainTheme(Context context) {
        return sp(context).getString("mainTheme", "GREEN");
    }

    public static void setMainTheme(Context context, String value) {
        put(context, "mainTheme", value);
    }

    /** 密钥文件的uuid */
    public static String getKMap(Context context) {
        // KeyManager opens "<value>.sc" from app-private storage with this value, and falls back
        // to kk.sc when it is empty.
        return sp(context).getString("k", "");
    }

    public static void setKMap(Context context, String value) {
        put(context, "k", value);
    }

    /** 基础存储空间 (字节), 默认5GB */
    public static String getStorageSize(Context context) {
        // Kept as a decimal string rather than a long, and parsed with BigDecimal by
        // getTotalStorageSize.
        return sp(context).getString("storageSize", "5368709120");
    }

    public static void setStroageSize(Context context, String value) {
        put(context, "storageSize", value);
    }

    /** 基础 + 额外存储空间 */
    public static String getTotalStorageSize(Context context) {
        // Sums the two decimal strings. For example, base "5368709120" plus extra "1073741824"
        // gives "6442450944", and toPlainString keeps plain digits with no exponent. A stored
        // value that is not a number makes the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(getStorageSize(context)).add(new BigDecimal(sp(context).getString("extraStorage", "0"))).toPlainString();
    }

    public static void setExtraStorage(Context context, String value) {
        put(context, "extraStorage", value);
    }

    public static long getExpireTime(Context context) {
        return sp(context).getLong("expireTime", 0);
    }

    public static void setExpireTime(Context context, long value) {
        put(context, "expireTime", value);
    }

    public static long getPasswordExceededTime(Context context) {
        return sp(context).getLong("passwordExceededTime", 0);
    }

    public static void setPasswordExceededTime(Context context, long value) {
        put(context, "passwordExceededTime", value);
    }

    public static void setPasswordExceededLimit(Context context, int value) {
        put(context, "passwordExceededLimit", value);
    }

    public static long getBackupAuthWaitTime(Context context) {
        return sp(context).getLong("backupAuthWaitTime", 0);
    }

    public static void setBackupAuthWaitTime(Context context, long value) {
        put(context, "backupAuthWaitTime", value);
    }

    public static long getLastCrashTime(Context context) {
        return sp(context).getLong("lastCrashTime", 0);
    }

    /** Written at once: the process is about to end. */
    public static void setLastCrashTime(Context context, long value) {
        // commit blocks until the value is on disk, unlike the apply used by put. SApplication's
        // crash handler calls this before handing the exception on.
        sp(context).edit().putLong("lastCrashTime", value).commit();
    }

    public static void setDontShowPro(Context context, long value) {
        put(context, "dontShowPro", value);
    }

    /** 缓存文件保留的分钟数 */
    public static int getSwapCacheTime(Context context) {
        // Stored as an int, so restoreSetting must parse the backed-up text with Integer.parseInt
        // before calling the setter.
        return sp(context).getInt("swapCacheTime", 5);
    }

    public static void setSwapCacheTime(Context context, int value) {
        put(context, "swapCacheTime", value);
    }

    private static Set<String> lockApps(Context context) {
        // Returns a fresh copy because the set handed out by getStringSet must not be modified in
        // place. addLockApp and removeLockApp change only this copy, then write it back.
        return new HashSet<>(sp(context).getStringSet("lockApps", new HashSet<>()));
    }

    public static String[] getLockAppArray(Context context) {
        // Element order follows the HashSet, not the order in which packages were added.
        return lockApps(context).toArray(new String[0]);
    }

    public static boolean hasAppLock(Context context, String packageName) {
        return lockApps(context).contains(packageName);
    }

    public static void addLockApp(Context context, String packageName) {
        // Read, change, write back. Adding a package already present, or removing one that is
        // absent, writes back an unchanged set.
        Set<String> apps = lockApps(context);
        apps.add(packageName);
        sp(context).edit().putStringSet("lockApps", apps).apply();
    }

    public static void removeLockApp(Context context, String packageName) {
        Set<String> apps = lockApps(context);
        apps.remove(packageName);
        sp(context).edit().putStringSet("lockApps", apps).apply();
    }

    /**
     * Builds a key/value record only for the backup JSON; nothing here saves it to the database.
     */
    private static Setting setting(String key, String value) {
        Setting setting = new Setting();
        setting.setKey(key);
        setting.setValue(value);
        return setting;
    }

    /**
     * 备份设置到 dir/setting.sc : 密钥文件uuid ("k") 和界面/缓存设置
     */
    public static void backupSetting(Context context, String dir) throws Exception {
        // Every value goes in as text: booleans become "true" or "false" and the int becomes its
        // digits through String.valueOf, which restoreSetting parses back.
        List<Setting> settings = new ArrayList<>();
        settings.add(setting("k", getKMap(context)));
        settings.add(setting("mainTheme", getMainTheme(context)));
        settings.add(setting("thumb", String.valueOf(getIsEnableThumb(context))));
        settings.add(setting("cache", String.valueOf(isCacheEnable(context))));
        settings.add(setting("swapCacheTime", String.valueOf(getSwapCacheTime(context))));
        settings.add(setting("delSrcFile", String.valueOf(getIsDelSrcFile(context))));
        // Gson turns the list into JSON, and Aes.stringEncrypt encrypts it with key bytes made by
        // Base64-decoding MD5.encryptStr(Aes.seq). restoreSetting derives the same key to decrypt.
        byte[] bytes = Aes.stringEncrypt(Base64.decode(MD5.encryptStr(Aes.seq)), new Gson().toJson(settings));
        // The file name is fixed, so a later backup into the same dir replaces the earlier
        // setting.sc.
        FileOutputStream fos = new FileOutputStream(new File(dir, "setting.sc"));
        fos.write(bytes);
        fos.close();
    }

    /**
     * 恢复设置. "k" 只用于找到备份中的密钥, 当前密钥不变 (恢复的文件用当前密钥重新加密)
     */
    public static void restoreSetting(Context context, String file) throws Exception {
        // Reads the whole file through FileUtils and decrypts it with the same derived key that
        // backupSetting used; the plaintext is then decoded as UTF-8 before Gson parses it.
        byte[] bytes = Aes.stringDecrypt(FileUtils.getByteFromInternalFile(file), Base64.decode(MD5.encryptStr(Aes.seq)));
        // The anonymous TypeToken subclass keeps the generic List<Setting> type, so Gson builds
        // Setting objects rather than maps.
        List<Setting> settings = new Gson().fromJson(new String(bytes, "utf-8"), new TypeToken<List<Setting>>() {}.getType());
        for (Setting setting : settings) {
            String value = setting.getValue();
            // Only these five keys are applied. Any other key, including "k", falls through the
            // switch unchanged.
            switch (setting.getKey()) {
                case "mainTheme":
                    setMainTheme(context, value);
                    break;
                case "thumb":
                    // Boolean.parseBoolean yields true only for "true" in any letter case; any
                    // other text gives false.
                    setIsEnableThumb(context, Boolean.parseBoolean(value));
                    break;
                case "cache":
                    setCacheEnable(context, Boolean.parseBoolean(value));
                    break;
                case "swapCacheTime":
                    // A non-integer value throws NumberFormatException and stops the loop. Records
                    // applied before it stay applied, and later ones are skipped.
                    setSwapCacheTime(context, Integer.parseInt(value));
                    break;
                case "delSrcFile":
                    setIsDelSrcFile(context, Boolean.parseBoolean(value));
                    break;
            }
        }
    }
}
