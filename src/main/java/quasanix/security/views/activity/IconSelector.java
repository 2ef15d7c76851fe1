/*
 * Picks an icon or thumbnail for a file from its suffix and puts it into an ImageView, through one
 * shared instance configured by chained calls. Callers use with(context), then setImageView and
 * setSuffix, then select() or showThumbnail(path). Both final calls clear the image view, so a
 * view must be set again before each use. The suffix is never cleared and carries over until the
 * next setSuffix.
 */
package quasanix.security.views.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import quasanix.security.R;
import quasanix.security.utils.FileUtils;
import quasanix.security.utils.IThumbnailUtils;
import quasanix.security.utils.ImageUtils;

/**
 * 图标的显示
 */

public class IconSelector {

    /**
     * The single shared instance; the setters write to it directly, so two callers configuring it
     * at the same time would overwrite each other's view and suffix.
     */
    private static IconSelector instance;
    private String suffix;
    private Context context;
    private ImageView iconView;

    public static IconSelector with(Context context) {
        if (null == instance) {
            instance = new IconSelector();
        }
        // The context is captured once, as the application context, so the contexts of later
        // callers are ignored; the image view is let go after each select() or showThumbnail(),
        // so no activity is held.
        if (null == instance.context) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public IconSelector setImageView(ImageView iconView) {
        instance.iconView = iconView;
        return instance;
    }

    public IconSelector setSuffix(String suffix) {
        instance.suffix = suffix;
        return instance;
    }

    /**
     * The suffix tests run in a fixed order, and the first match wins. A suffix matching none of
     * them, including null if the tests return false for it, gets the text icon. The APK test is
     * the only one that takes no context.
     */
    public void select() {
        if (FileUtils.isImage(context, suffix)) {
            iconView.setImageDrawable(context.getDrawable(R.drawable.icon_image));
        } else if (FileUtils.isVideo(context, suffix)) {
            iconView.setImageDrawable(context.getDrawable(R.drawable.icon_video));
        } else if (FileUtils.isExcel(context, suffix)) {
            iconView.setImageDrawable(context.getDrawable(R.drawable.icon_excel));
        } else if (FileUtils.isWord(context, suffix)) {
            iconView.setImageDrawable(context.getDrawable(R.drawable.icon_word));
        } else if (FileUtils.isPpt(context, suffix)) {
            iconView.setImageDrawable(context.getDrawable(R.drawable.icon_ppt));
        } else if (FileUtils.isMusic(context, suffix)) {
            iconView.setImageDrawable(context.getDrawable(R.drawable.icon_music));
        } else if (FileUtils.isPdf(context, suffix)) {
            iconView.setImageDrawable(context.getDrawable(R.drawable.icon_pdf));
        } else if (FileUtils.isFlash(context, suffix)) {
            iconView.setImageDrawable(context.getDrawable(R.drawable.icon_flash));
        } else if (FileUtils.isApk(suffix)) {
            iconView.setImageDrawable(context.getDrawable(R.drawable.apk_class));
        } else {
            iconView.setImageDrawable(context.getDrawable(R.drawable.icon_text));
        }
        iconView = null;
    }

    /**
     * Images get a square thumbnail of THUMBNAIL_H on both sides, while videos use THUMBNAIL_W by
     * THUMBNAIL_H. Both are built from the file bytes read through FileUtils. Other suffixes fall
     * back to the plain icon from select().
     */
    public void showThumbnail(String path) {
        try {
            if (FileUtils.isImage(context, suffix)) {
                Bitmap bitmap = ImageUtils.byteToBitmap(IThumbnailUtils.THUMBNAIL_H, IThumbnailUtils.THUMBNAIL_H,
                        FileUtils.getByteFromNativeFile(context, path), ImageUtils.MEDIA_TYPE.IMAGE);
                // A null bitmap leaves whatever the view was showing before.
                if (bitmap != null) {
                    iconView.setImageBitmap(bitmap);
                }
            } else if (FileUtils.isVideo(context, suffix)) {
                Bitmap bitmap = ImageUtils.byteToBitmap(IThumbnailUtils.THUMBNAIL_W, IThumbnailUtils.THUMBNAIL_H,
                        FileUtils.getByteFromNativeFile(context, path), ImageUtils.MEDIA_TYPE.VIDEO);
                if (bitmap != null) {
                    iconView.setImageBitmap(bitmap);
                }
            } else {
                select();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the catch as well, so the view is released even when decoding fails.
        iconView = null;
    }

}
