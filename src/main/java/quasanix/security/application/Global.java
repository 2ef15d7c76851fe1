/*
 * Holds process-wide static values shared between screens: the total storage quota and its display
 * text, the file names offered to search, and the used-space total. initGlobalValues fills the
 * quota and search names on the calling thread. calculateStorageAsync, or
 * AppService.updateCurrentSize, fills the used-space total. Each field is null until the method
 * that sets it has run.
 */
package quasanix.security.application;

import android.content.Context;

import java.math.BigDecimal;
import java.util.List;

import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.utils.FileUtils;

/**
 * 全局缓存的值
 */
public class Global {

    public static String[] SEARCH_ITEMS;
    public static List<SFile> SFileList;
    public static BigDecimal STORAGE_SIZE;
    public static String STORAGE_SIZE_STR;
    public static BigDecimal TOTAL_FILE_SIZE;
    public static String TOTAL_FILE_SIZE_STR;

    /**
     * 加载存储空间大小和搜索用的文件名
     */
    public static void initGlobalValues(Context context) {
        STORAGE_SIZE = new BigDecimal(AppSetting.getTotalStorageSize(context));
        STORAGE_SIZE_STR = FileUtils.byte2Size(STORAGE_SIZE);
        SEARCH_ITEMS = DBUtils.getFileNameArray();
    }

    /**
     * 后台统计已加密文件的总大小
     */
    public static void calculateStorageAsync(Context context) {
        // The count runs on a new thread. Readers see null until it finishes, and
        // TOTAL_FILE_SIZE_STR is assigned before TOTAL_FILE_SIZE.
        new Thread(() -> {
            BigDecimal size = FileUtils.countAllFileSize();
            TOTAL_FILE_SIZE_STR = FileUtils.byte2Size(size);
            TOTAL_FILE_SIZE = size;
        }).start();
    }
}
