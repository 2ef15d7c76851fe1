/*
 * Produces fixed-size thumbnails for local images and videos and returns them as raw pixel bytes
 * through ImageUtils.bitmapToByte. getThumbnail picks the image or video path with
 * FileUtils.isImage. Both paths center-crop to THUMBNAIL_W by THUMBNAIL_H with ThumbnailUtils.
 */
package quasanix.security.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

public class IThumbnailUtils {
    private static String TAG = "IThumbnailUtils";
    public static int THUMBNAIL_W = 256;
    public static int THUMBNAIL_H = 256;

    /**
     * 对本地图片创建缩略图
     *
     * @param path 本地图片的路径
     */
    // 对本地图片进行压缩
    public static Bitmap getImageThumbnail(String path, int width, int height) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);// 此时返回的bitmap为null
        /**
         *options.outHeight为原始图片的高
         */
        options.inJustDecodeBounds = false;
        int h = options.outHeight;
        int w = options.outWidth;
        // The sample size is the smaller of the width and height ratios, at least 1, so neither
        // side drops below the target before cropping. Example: 4000x3000 into 256x256 gives
        // ratios 15 and 11, so 11.
        int beWidth = w / width;
        int beHeight = h / height;
        int be;
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        bitmap = BitmapFactory.decodeFile(path, options);// 重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
        // 利用ThumbnailUtils来创建缩略图，这里要指定要缩放哪个Bitmap对象
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * 获取视频缩略图
     * @param path
     * @param width
     * @param height
     * @param kind
     * @return
     */
    public static Bitmap getVideoThumbnail(String path, int width, int height, int kind) {
        Bitmap bitmap = null;
        // 获取视频的缩略图
        bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);
        // The crop recycles the frame bitmap given to it, so only the returned bitmap stays valid.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    public static byte[] getThumbnail(Context context, String path , String fileName) {
        byte[] data;
        // Any name that isImage does not match, including an empty one, goes to the video path.
        // The bytes are raw pixels, not an encoded image, so readers need the width, height and
        // format to rebuild them.
        if (FileUtils.isImage(context, fileName)) {
            Log.i(TAG, "开始图像创建缩略图");
            Bitmap bitmap = IThumbnailUtils.getImageThumbnail(path, THUMBNAIL_W, THUMBNAIL_H);
            data = ImageUtils.bitmapToByte(bitmap);
        } else {
            Log.i(TAG, "开始视频创建缩略图");
            Bitmap bitmap = IThumbnailUtils.getVideoThumbnail(path, THUMBNAIL_W, THUMBNAIL_H, MediaStore.Video.Thumbnails.MICRO_KIND);
            data = ImageUtils.bitmapToByte(bitmap);
        }
        return data;
    }

}
