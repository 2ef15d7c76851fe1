/*
 * Converts between bitmaps and raw pixel byte arrays, and decodes large drawable resources at
 * reduced size. Raw bytes carry no header, so byteToBitmap must be given the same width, height
 * and format the pixels were taken from. calculateInSampleSize supplies the power-of-two factor
 * for the second decode in decodeSampledBitmapFromResource.
 */
package quasanix.security.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * 图片处理工具类
 */
public class ImageUtils {
    private static String TAG = "ImageUtils";

    /**
     * 将Bitmap转换成byte类型
     *
     * @param bitmap
     * @return
     */
    public static byte[] bitmapToByte(Bitmap bitmap) {
        if (bitmap == null) {
            Log.i(TAG, "传入的bitmap为空");
            return null;
        }
        // The buffer holds rowBytes times height, which covers any row padding. The bitmap is
        // recycled after the copy, so callers must not use it again.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getRowBytes()*bitmap.getHeight());
        bitmap.copyPixelsToBuffer(byteBuffer);
        byte[] bytes = byteBuffer.array();
        bitmap.recycle();
        return bytes;
    }

    /**
     * byte转换成bitmap
     *
     * @param width
     * @param height
     * @param data
     * @param type
     * @return
     */
    public static Bitmap byteToBitmap(int width, int height, byte[] data, MEDIA_TYPE type) {
        try {
            Bitmap bitmap;
            // IMAGE data is read as ARGB_8888 at four bytes per pixel, anything else as RGB_565 at
            // two. A too-short array or a null type throws inside the try and yields null.
            if (type.equals(MEDIA_TYPE.IMAGE)) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
            }
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "byteToBitmap error");
            return null;
        }
    }

    /**
     * 对大图片进行压缩处理
     *
     * @param res
     * @param resId
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int reqWidth, int reqHeight) {

        // 首先获取图片的原始尺寸
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // 计算缩放比例
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);

        // 根据计算所得的缩放比例获取新的缩略图
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * 计算缩放比例
     *
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // 获取原图片的宽高
        final int originalHeight = options.outHeight;
        final int originalWidth = options.outWidth;
        int inSampleSize = 1;

        // 如果处理的图片原始宽高大于指定宽高
        if (originalHeight > reqHeight || originalWidth > reqWidth) {

            // Doubles from 1 while half of each side, divided by the factor, still reaches the
            // request. Example: 2000x1500 to 200x200 halves to 1000 and 750; the checks at 1 and 2
            // pass, and at 4 they give 250 and 187 and fail, leaving 4.
            final int halfHeight = originalHeight / 2;
            final int halfWidth = originalWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight
                    && halfWidth / inSampleSize >= reqWidth) {
                // 设置处理比例
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Selects the pixel format that byteToBitmap uses.
     */
    public enum MEDIA_TYPE {
        IMAGE,
        VIDEO
    }

}
