/*
 * Resolves a Uri to a readable local file path, and wraps local files as content Uris for sharing.
 * getPath tries the cheap routes first: a file Uri's own path, then the media DATA column. Only
 * when neither gives a readable file does it stream the content into the app cache directory.
 * query supplies the column lookups for both steps.
 */
package quasanix.security.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtils {

    /**
     * Uri 对应的本地文件路径. 没有路径的 content Uri 先复制到缓存目录, 返回副本的路径
     */
    public static String getPath(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = query(context, uri, MediaStore.MediaColumns.DATA);
        // The column can be missing or name a file this app cannot read, so canRead decides before
        // falling back to a copy.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        String name = query(context, uri, OpenableColumns.DISPLAY_NAME);
        // getName keeps only the last element of the display name, so the copy lands directly in
        // the cache directory; an existing file of that name is overwritten.
        File copy = new File(context.getCacheDir(), name != null ? new File(name).getName() : uri.getLastPathSegment());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1; try-with-resources closes both streams
            // even when the copy fails, and the IOException reaches the caller.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return copy.getAbsolutePath();
    }

    private static String query(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row's single projected column is read.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // 该列不存在
        }
        return null;
    }

    public static Uri getUriFromFile(File file, Context context) {
        // The authority must match a FileProvider registered for the app, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, "quasanix.security.fileProvider", file);
    }
}
