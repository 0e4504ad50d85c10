package com.mivorio.dev137436.app223365;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads a background bitmap into an ImageView, sampled down to fit the maximum texture size in
 * TextureSizeHelper while that size is known.
 */
public class ImageLoader {

    public static void loadImage(ImageView imageView, Resources resources, int drawableResId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableResId, options);
        options.inSampleSize = 1;
        if (TextureSizeHelper.maxWidth > 0 && TextureSizeHelper.maxHeight > 0) {
            while (options.outWidth / options.inSampleSize > TextureSizeHelper.maxWidth
                    || options.outHeight / options.inSampleSize > TextureSizeHelper.maxHeight) {
                options.inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        imageView.setImageBitmap(BitmapFactory.decodeResource(resources, drawableResId, options));
    }
}
