/*
 * Static helpers for the app's file handling. They open files in other apps through an ACTION_VIEW
 * intent, classify suffixes against string-array resources, read and write bytes in the private
 * files directory or at absolute paths, and delete files either at once or after a delay. They
 * also export .sc files and total the stored file sizes from DBUtils records into BigDecimal
 * values and readable size strings. getSuffix feeds getMimeType, which feeds openFile. Apart from
 * the public static constant-like fields, no state is shared between calls.
 */
package quasanix.security.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.wangjie.androidbucket.security.des3.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.core.Aes;
import quasanix.security.core.MD5;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.event.Actions;
import quasanix.security.event.BaseEvent;
import quasanix.security.views.CustomView.CustomDialog;

/**
 * 文件操作工具类
 */
public class FileUtils {
    private static String TAG = "FileUtils";
    /**
     * Caller codes passed as from to openFile. When no app can handle the intent, both values post
     * the same CAN_NOT_FIND_APP_OPEN_FILE event; any other value only prints the stack trace.
     */
    public static int  OPEN_FROM_MAIN_FRAGMENT  = 0;    // 在main_fragment 中打开
    public static int OPEN_FROM_CLASS_FRAGMENT = 1;// 在 ClassFragment 中打开
    /**
     * 用外部应用打开本地文件
     *
     * @param file 文件对象
     */
    public static void openFile(Context context, File file, int from) {
        // On Android O and above, an APK whose install permission is missing shows a confirmation
        // dialog, but the method does not wait for it and goes on to build and start the intent.
        // The dialog callback casts context to Activity, so that path needs an Activity context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ("apk".equalsIgnoreCase(getSuffix(file))) {
                boolean b = context.getPackageManager().canRequestPackageInstalls();
                if (!b) {//没有权限,会返回false
                    CustomDialog.showConfirmWithCallback(context, "You need to grant APK install permission to security", (dialog, which) -> {
                        PermissionUtils.requestInstallPermission((Activity) context);
                        dialog.dismiss();
                    });
                }
            }
        }
        Intent intent = new Intent();
        // 设置intent的Action属性
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // 获取文件file的MIME类型
        String type = getMimeType(file);
        Log.i(TAG, "文件的mimetype : " + type);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.i(TAG, "当前系统为 Android N 以上版本，使用provider打开内部文件");
            // setFlags replaces the flag added above, so on this branch the intent carries only
            // the read grant that lets the viewer open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uriForFile = FileProvider.getUriForFile(context, "quasanix.security.fileProvider", file);
            intent.setDataAndType(uriForFile, type);
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // type. The catch takes any exception and reports it as an event, so the UI can react
            // instead of crashing.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "找不到打开的应用");
            if (from == OPEN_FROM_CLASS_FRAGMENT) {
                BaseEvent event = new BaseEvent();
                event.setAction(Actions.CAN_NOT_FIND_APP_OPEN_FILE);
                EventBus.getDefault().post(event);
            } else if (from == OPEN_FROM_MAIN_FRAGMENT) {
                BaseEvent event = new BaseEvent();
                event.setAction(Actions.CAN_NOT_FIND_APP_OPEN_FILE);
                EventBus.getDefault().post(event);
            }
            e.printStackTrace();
        }
    }

    /**
     * 根据文件路径获取文件名字
     *
     * @param path 传入文件路径
     * @return 文件的名字
     */
    public static String getFileNameFromPath(String path) {
        // Returns the text after the last slash, e.g. /sdcard/a/b.txt gives b.txt. String.split
        // drops trailing empty strings, so /sdcard/a/ gives a. Input that StringUtils.isEmpty
        // rejects returns an empty string.
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        String[] split = path.split("/");
        return split[split.length - 1];
    }

    /**
     * 获取文件扩展名
     *
     * @param file 文件
     * @return 扩展名不带”.“
     */
    public static String getSuffix(File file) {
        // Null, missing files and directories have no suffix, so callers get null. The check
        // touches the file system, so a bare name with no file behind it also yields null.
        if (file == null || !file.exists() || file.isDirectory()) {
            return null;
        }
        String fileName = file.getName();
        // A trailing dot would leave an empty suffix, so it is treated as having none.
        if (StringUtils.isEmpty(fileName) || fileName.endsWith(".")) {
            return null;
        }
        // Takes the text after the last dot, lower-cased with Locale.US so the result does not
        // depend on the device locale: Photo.Backup.JPG gives jpg, and .nomedia gives nomedia.
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
            return fileName.substring(index + 1).toLowerCase(Locale.US);
        } else {
            return null;
        }
    }

    /**
     * 获取文件mimetype
     *
     * @param file 文件
     * @return mimetype
     */
    private static String getMimeType(File file) {
        String end = getSuffix(file);
        Log.i(TAG, "获取到文件后缀为 : " + end);
        if (end == null) {
            return "*/*";
        }
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String type = mimeTypeMap.getMimeTypeFromExtension(end);
        if (type == null || type.isEmpty()) {
            type = "*/*";
        }
        return type;
    }

    /**
     * Integer-only formatting in steps of 1024: under 1024 bytes prints bytes, under 1024 KB
     * prints whole KB with the fraction dropped, and larger values print two truncated decimals.
     * Example: 5,000,000 bytes gives 5000000/1024 = 4882 KB, then 4882*100/1024 = 476, printed as
     * 4.76MB. From 1 GiB the KB count goes through *100/1024/1024, so 2,147,483,648 bytes gives
     * 2097152 KB, then 200, printed as 2.00GB.
     */
    public static String byte2Size(long size) {
        if (size < 1024) {
            return size + "B";
        } else {
            size = size / 1024;
        }
        if (size < 1024) {
            return String.valueOf(size) + "KB";
        }
        if (size < 1024 * 1024) {
            size = size * 100 / 1024;
            return String.valueOf(size / 100)
                    + "." + String.format("%02d", size % 100) + "MB";
        } else {
            size = size * 100 / 1024 / 1024;
            return String.valueOf(size / 100)
                    + "." + String.format("%02d", size % 100) + "GB";
        }
    }

    /**
     * 删除文档
     *
     * @param path
     */
    public static void deleteFile(String path, Activity context) {
        // 检查权限
        PermissionUtils.verifyPermissions(context);

        // Removes the file from disk, then the MediaStore image row whose DATA column equals the
        // same path, then asks the media scanner to rescan. The delete result is not checked, only
        // the Images table is touched, and any exception from the media steps is only printed.
        File file = new File(path);
        if (file.exists())
            file.delete();
        try {
            // 删除媒体库中的数据
            String where = MediaStore.Images.Media.DATA + "=?";
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver mContentResolver = context.getContentResolver();
            mContentResolver.delete(uri, where, new String[]{path});
            // Rescans the external storage root and then the deleted path itself. The empty
            // listener means completion is neither awaited nor acted on.
            MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory().toString()}, null, null);
            // 通知系统重新扫描该文件
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 直接从私有目录中删除文件
     *
     * @param context
     * @param name
     */
    public static void deleteFile(Context context, String name) {
        // Context.deleteFile resolves the name inside the app's private files directory, so name
        // is a bare file name, not a path. The boolean result is dropped.
        Log.i(TAG, "从私有目录中删除文件 , name : " + name);
        context.deleteFile(name);
    }

    /**
     * 解密文件使用完成后 , 一定时间删除解密文件
     *
     * @param context
     * @param fileName
     */
    public static void deleteFileWhenFileClose(final Context context, final String fileName) {
        // Runs on a new thread. It sleeps for the configured swap-cache time in minutes, then
        // deletes the decrypted file, retrying once a second while deletion fails and the file
        // still exists. Example: a setting of 5 sleeps 5*60*1000 = 300000 ms. An interrupt during
        // the wait is only logged, and the delete then runs at once.
        Runnable runnable = () -> {
            Log.d(TAG, "开始删除线程 , " + AppSetting.getSwapCacheTime(context) + " 分钟后删除");
            try {
                // 缓存时间
                Thread.sleep(AppSetting.getSwapCacheTime(context) * 60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean success = context.deleteFile(fileName);
            if (success)
                Log.d(TAG, "文件删除完成 ， filename : " + fileName);
            // The loop ends when a delete succeeds or isFileExist no longer finds the name. While
            // the file stays and cannot be deleted, the thread keeps polling with no limit.
            while (!success) {
                if (!isFileExist(context, fileName)) {
                    Log.d(TAG, "文件已经删除");
                    return;
                }
                Log.d(TAG, "解密文件正在使用中，删除失败，name : " + fileName);
                success = context.deleteFile(fileName);
                // 每隔一秒检查一次
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        // Each call starts its own thread, and the caller returns immediately.
        new Thread(runnable).start();
    }

    /**
     * 判断某个文件是否在私有目录中存在
     *
     * @param context
     * @param repeatName
     * @return
     */
    public static boolean isFileExist(Context context, String repeatName) {
        // Linear scan of the private directory listing with an exact, case-sensitive match.
        // repeatName must be non-null, since equals is called on it.
        String[] fileList = context.fileList();
        for (String fileName : fileList) {
            if (repeatName.equals(fileName))
                return true;
        }
        return false;
    }

    /**
     * 判断文件后缀是否为图片
     *
     * @param context
     * @param suffix
     * @return
     */
    public static boolean isImage(Context context, String suffix) {
        // The suffix is compared case-insensitively with each entry of the image_type string-array
        // resource, so adding a type means editing that resource, not this code. isVideo, isExcel,
        // isWord, isPpt, isMusic, isFlash and isText follow the same pattern with their own
        // arrays.
        if (StringUtils.isEmpty(suffix)) {
            return false;
        }
        String[] stringArray = context.getResources().getStringArray(R.array.image_type);
        for (String string : stringArray) {
            if (suffix.equalsIgnoreCase(string))
                return true;
        }
        return false;
    }

    /**
     * 判断文件后缀是否为视频
     *
     * @param context
     * @param suffix
     * @return
     */
    public static boolean isVideo(Context context, String suffix) {
        if (StringUtils.isEmpty(suffix)) {
            return false;
        }
        String[] stringArray = context.getResources().getStringArray(R.array.video_type);
        for (String string : stringArray) {
            if (suffix.equalsIgnoreCase(string))
                return true;
        }
        return false;
    }

    /**
     * 判断文件后缀是否为Excel
     *
     * @param context
     * @param suffix
     * @return
     */
    public static boolean isExcel(Context context, String suffix) {
        if (StringUtils.isEmpty(suffix)) {
            return false;
        }
        String[] stringArray = context.getResources().getStringArray(R.array.excel_type);
        for (String string : stringArray) {
            if (suffix.equalsIgnoreCase(string))
                return true;
        }
        return false;
    }

    /**
     * 判断文件后缀是否为Word
     *
     * @param context
     * @param suffix
     * @return
     */
    public static boolean isWord(Context context, String suffix) {
        if (StringUtils.isEmpty(suffix)) {
            return false;
        }
        String[] stringArray = context.getResources().getStringArray(R.array.word_type);
        for (String string : stringArray) {
            if (suffix.equalsIgnoreCase(string))
                return true;
        }
        return false;
    }

    /**
     * 判断文件后缀是否为Ppt
     *
     * @param context
     * @param suffix
     * @return
     */
    public static boolean isPpt(Context context, String suffix) {
        if (StringUtils.isEmpty(suffix)) {
            return false;
        }
        String[] stringArray = context.getResources().getStringArray(R.array.ppt_type);
        for (String string : stringArray) {
            if (suffix.equalsIgnoreCase(string))
                return true;
        }
        return false;
    }

    /**
     * 判断文件后缀是否为音乐
     *
     * @param context
     * @param suffix
     * @return
     */
    public static boolean isMusic(Context context, String suffix) {
        if (StringUtils.isEmpty(suffix)) {
            return false;
        }
        String[] stringArray = context.getResources().getStringArray(R.array.music_type);
        for (String string : stringArray) {
            if (suffix.equalsIgnoreCase(string))
                return true;
        }
        return false;
    }

    /**
     * 判断文件后缀是否为pdf
     *
     * @param context
     * @param suffix
     * @return
     */
    public static boolean isPdf(Context context, String suffix) {
        // Unlike the array-based checks, pdf is fixed here and context is not used.
        if (StringUtils.isEmpty(suffix)) {
            return false;
        }
        if (suffix.equalsIgnoreCase("pdf")) {
            return true;
        }
        return false;
    }

    /**
     * 判断文件后缀是否为flash
     *
     * @param context
     * @param suffix
     * @return
     */
    public static boolean isFlash(Context context, String suffix) {
        if (StringUtils.isEmpty(suffix)) {
            return false;
        }
        String[] stringArray = context.getResources().getStringArray(R.array.flash_type);
        for (String string : stringArray) {
            if (suffix.equalsIgnoreCase(string))
                return true;
        }
        return false;
    }

    /**
     * 判断文件后缀是否为apk
     *
     * @param suffix
     * @return
     */
    public static boolean isApk(String suffix) {
        // No resource lookup: only apk matches, ignoring case.
        if (StringUtils.isEmpty(suffix)) {
            return false;
        }
        return suffix.equalsIgnoreCase("apk");
    }

    /**
     * 判断文件后缀是否为文本
     *
     * @param context
     * @param suffix
     * @return
     */
    public static boolean isText(Context context, String suffix) {
        if (StringUtils.isEmpty(suffix)) {
            return false;
        }
        String[] stringArray = context.getResources().getStringArray(R.array.text_type);
        for (String string : stringArray) {
            if (suffix.equalsIgnoreCase(string))
                return true;
        }
        return false;
    }

    /**
     * 保存字节数组到本地私有文件
     *
     * @param context   上下文
     * @param fileName 文件名称
     * @param bytes    字节数组
     * @throws IOException
     */
    public static void byteToNativeFile(Context context, String fileName, byte[] bytes) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name in the private directory. Closing
        // the buffered stream flushes the written bytes before the file stream is closed.
        FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        bufferedOutputStream.write(bytes);
        bufferedOutputStream.close();
        fileOutputStream.close();
    }

    /**
     * 根据文件名从私有目录中获取内容
     *
     * @param context  上下文
     * @param fileName 文件名字
     * @return 返回一个字节数组
     * @throws IOException
     */
    public static byte[] getByteFromNativeFile(Context context, String fileName) throws IOException {
        // Sizes the buffer from available() and fills it with a single read call. The name is
        // resolved in the private files directory, and a missing file raises
        // FileNotFoundException.
        FileInputStream fin = context.openFileInput(fileName);
        int lenght = fin.available();//获取流的长度
        byte[] buffer = new byte[lenght];//开辟缓冲区，用来存储流数据
        fin.read(buffer);//读取
        fin.close();
        return buffer;
    }

    /**
     * 通过文件路径读取文件内容
     *
     * @param filePath 文件绝对路径
     * @return 返回byte[]
     * @throws IOException
     */
    public static byte[] getByteFromInternalFile(String filePath) throws IOException {
        // Same read pattern as getByteFromNativeFile, but for an absolute path. A missing file
        // throws FileNotFoundException here, whereas getBytesFromFile returns null.
        File file = new File(filePath);
        FileInputStream fileInputStream = new FileInputStream(file);
        int lenght = fileInputStream.available();
        byte[] buffer = new byte[lenght];
        fileInputStream.read(buffer);
        fileInputStream.close();
        return buffer;
    }

    /**
     * 统计当前总占用空间
     *
     * @return
     */
    public static BigDecimal countAllFileSize() {
        // Sums the size strings of all database records that are files, skipping folders and blank
        // sizes. Each size must parse as a BigDecimal or NumberFormatException is thrown, and
        // BigDecimal keeps large totals exact.
        BigDecimal bigDecimal = new BigDecimal(0);
        List<SFile> allFiles = DBUtils.getAllFiles();
        for (SFile sFile : allFiles) {
            // 文件
            if (!sFile.isFile()) {
                continue;
            }
            String size = sFile.getSize();
            if (StringUtils.isEmpty(size)) {
                Log.i(TAG, "file size is empty");
                continue;
            }
            bigDecimal = NumUtils.add(bigDecimal, new BigDecimal(size));
        }
        return bigDecimal;
    }

    /**
     * 获取本机可用存储大小
     *
     * @return
     */
    public static BigDecimal getAvailableStorageSize() {
        // Free space on external storage, computed as block size times available blocks. The
        // product is taken in long arithmetic before it is wrapped in a BigDecimal.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return new BigDecimal(blockSize * availableBlocks);
    }

    /**
     * 获取文件占用空间大小
     *
     * @return
     */
    public static String byte2Size(BigDecimal size) {
        // Divides by 1024 up to three times, each step kept to two decimals with HALF_DOWN
        // rounding, and stops at the first value under 1024. Example: 1536 becomes 1.50 and prints
        // 1.50KB; 3,221,225,472 goes to 3145728.00, then 3072.00, then 3.00, and prints 3.00GB.
        // Values below 1024 print as, e.g., 512.00B, and anything larger than GB stays in GB.
        BigDecimal scalar = new BigDecimal(1024);
        DecimalFormat format = new DecimalFormat("0.00");
        if (size.compareTo(scalar) == -1) {
            return format.format(size) + "B";
        }
        size = size.divide(scalar, 2, BigDecimal.ROUND_HALF_DOWN);
        if (size.compareTo(scalar) == -1) {
            return format.format(size) + "KB";
        }
        size = size.divide(scalar, 2, BigDecimal.ROUND_HALF_DOWN);
        if (size.compareTo(scalar) == -1) {
            return format.format(size) + "MB";
        }
        size = size.divide(scalar, 2, BigDecimal.ROUND_HALF_DOWN);
        return format.format(size) + "GB";
    }

    /**
     * 统计每种类型文件的大小
     *
     * @return
     */
    public static HashMap<String, BigDecimal> countFileTypeSize() {
        // Buckets every file record by the MIME type MimeTypeMap gives its suffix, checking in a
        // fixed order (application, audio, image, text, video), and the first substring found
        // wins. Unknown suffixes and any other type go to otherSize, and a blank size adds zero.
        // Example: a record with suffix mp4 and size 1000 maps to video/mp4 and adds 1000 to
        // videoSize.
        BigDecimal photoSize = new BigDecimal(0);
        BigDecimal videoSize = new BigDecimal(0);
        BigDecimal audioSize = new BigDecimal(0);
        BigDecimal textSize = new BigDecimal(0);
        BigDecimal appSize = new BigDecimal(0);
        BigDecimal otherSize = new BigDecimal(0);

        List<SFile> allFiles = DBUtils.getAllFiles();
        for (SFile file : allFiles) {
            if (file == null || !file.isFile()) {
                continue;
            }
            String suffix = file.getSuffix();
            MimeTypeMap mimetypeMap = MimeTypeMap.getSingleton();
            String mimeType = mimetypeMap.getMimeTypeFromExtension(suffix);
            if (mimeType == null) {
                otherSize = otherSize.add(StringUtils.isEmpty(file.getSize()) ? new BigDecimal(0) : new BigDecimal(file.getSize()));
                continue;
            }
            if (mimeType.contains("application")) {
                appSize = appSize.add(StringUtils.isEmpty(file.getSize()) ? new BigDecimal(0) : new BigDecimal(file.getSize()));
                continue;
            }
            if (mimeType.contains("audio")) {
                audioSize = audioSize.add(StringUtils.isEmpty(file.getSize()) ? new BigDecimal(0) : new BigDecimal(file.getSize()));
                continue;
            }
            if (mimeType.contains("image")) {
                photoSize = photoSize.add(StringUtils.isEmpty(file.getSize()) ? new BigDecimal(0) : new BigDecimal(file.getSize()));
                continue;
            }
            if (mimeType.contains("text")) {
                textSize = textSize.add(StringUtils.isEmpty(file.getSize()) ? new BigDecimal(0) : new BigDecimal(file.getSize()));
                continue;
            }
            if (mimeType.contains("video")) {
                videoSize = videoSize.add(StringUtils.isEmpty(file.getSize()) ? new BigDecimal(0) : new BigDecimal(file.getSize()));
                continue;
            }
            otherSize = otherSize.add(StringUtils.isEmpty(file.getSize()) ? new BigDecimal(0) : new BigDecimal(file.getSize()));
        }
        // Callers must look totals up by these literal keys; all six are always present and hold
        // zero when nothing matched.
        HashMap<String, BigDecimal> sizeMap = new HashMap<>();
        sizeMap.put("photoSize", photoSize);
        sizeMap.put("videoSize", videoSize);
        sizeMap.put("audioSize", audioSize);
        sizeMap.put("textSize", textSize);
        sizeMap.put("appSize", appSize);
        sizeMap.put("otherSize", otherSize);
        return sizeMap;
    }

    /**
     * 获取app目录下的所有文件
     *
     * @param context
     * @return
     */
    public static String[] getAllPrivateFile(Context context) {
        return context.fileList();
    }

    /**
     * 获取私有目录下的所有sc文件
     *
     * @param context
     * @return
     */
    public static List<String> getAllPrivateScFiles(Context context) {
        // Keeps names whose text after the last dot is exactly sc, case-sensitive: a.b.sc matches,
        // a.SC does not, and a name without a dot is compared whole.
        String[] allPrivateFile = getAllPrivateFile(context);
        List<String> scList = new ArrayList<>();
        for (String fileName : allPrivateFile) {
            String[] split = fileName.split("\\.");
            String s = split[split.length - 1];
            if (s.equals("sc")) {
                scList.add(fileName);
            }
        }
        return scList;
    }

    /**
     * 将私有目录中的sc文件写入到指定路径
     *
     * @param scFileName    sc文件 文件名称
     * @param exportPath    导出的路径，不包含文件名
     * @param context
     * @throws IOException
     */
    public static void writeScFileToInternalStorage(String scFileName, String exportPath, Context context) throws IOException {
        Log.d(TAG, "备份路径为 : " + exportPath);
        // Copies the private sc file to exportPath/scFileName in 1 KB chunks, and FileOutputStream
        // truncates an existing target first. If createNewFile returns false the method returns
        // without copying, and a missing export directory makes createNewFile throw IOException.
        File file = new File(exportPath + "/" + scFileName);
        if (!file.exists()) {
            Log.d(TAG, "创建 : " + scFileName);
            if (!file.createNewFile()) {
                return;
            }
        }
        FileInputStream fileInputStream = context.openFileInput(scFileName);
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int i;
        while ((i = fileInputStream.read(buffer)) != -1) {
            fileOutputStream.write(buffer, 0, i);
        }
        fileInputStream.close();
        fileOutputStream.close();
    }

    /**
     * 备份sc文件到指定目录并重新加密
     */
    public static void writeKscFileToInternalStorage(String scFileName, String exportPath, Context context) throws Exception {
        Log.d(TAG, "备份K , 路径为 : " + exportPath + " , 文件为 : " + scFileName);
        // Works like writeScFileToInternalStorage, except that the whole private file is read into
        // one buffer and passed to Aes.stringEncrypt. The key is the Base64-decoded result of
        // MD5.encryptStr applied to Aes.seq, and only the returned bytes are written to the
        // target.
        File file = new File(exportPath + "/" + scFileName);
        if (!file.exists()) {
            Log.d(TAG, "创建 K 文件 : " + scFileName);
            if (!file.createNewFile()) {
                return;
            }
        }
        FileInputStream fileInputStream = context.openFileInput(scFileName);
        byte[] buffer = new byte[fileInputStream.available()];
        fileInputStream.read(buffer);
        byte[] encrypt = Aes.stringEncrypt(Base64.decode(MD5.encryptStr(Aes.seq)), buffer);
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        fileOutputStream.write(encrypt);
        fileInputStream.close();
        fileOutputStream.close();
    }

    /**
     * 从文件路径中获取具体的父路径
     *
     * @param path
     * @return
     */
    public static String getParentPathFromPath(String path) {
        // Rebuilds everything before the last segment, with a leading slash. Trace for /a/b/c.txt:
        // split gives "", a, b, c.txt, and the loop appends the first three, adding a separator
        // only once the builder holds more than the root, which yields /a/b. A relative a/b.txt
        // yields /a.
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        String[] split = path.split("/");
        StringBuilder builder = new StringBuilder();
        builder.append("/");
        for (int i = 0; i < split.length - 1; i++) {
            if (builder.length() > 1) {
                builder.append("/");
            }
            builder.append(split[i]);
        }
        return builder.toString();
    }

    /**
     * 以byte[]覆盖的形式将内容写入指定路径中的文件
     *
     * @param bytes
     * @param filePath
     * @throws IOException
     */
    public static void writeBytesToFile(byte[] bytes, String filePath) throws IOException {
        // Creates the file when missing and then overwrites it whole, because FileOutputStream
        // opens without append. The parent directory must already exist.
        File file = new File(filePath);
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        fileOutputStream.write(bytes);
        fileOutputStream.close();
    }

    /**
     * 从文件中根据文件路径获取内容
     *
     * @param filePath
     * @return
     * @throws IOException
     */
    public static byte[] getBytesFromFile(String filePath) throws IOException {
        File file = new File(filePath);
        // Returns null for a missing path instead of throwing, so callers must check for it.
        // Otherwise it reads the content with the same available()-sized buffer pattern used
        // above.
        if (!file.exists())
            return null;
        FileInputStream fileInputStream = new FileInputStream(file);
        int aviable = fileInputStream.available();
        byte[] buffer = new byte[aviable];
        fileInputStream.read(buffer);
        fileInputStream.close();
        return buffer;
    }
}
