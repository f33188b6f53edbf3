/*
 * Builds BitmapFactory options that decode into an existing bitmap, and estimates bitmap memory as
 * width times height times bytes per pixel for a pixel config.
 */
package com.adobe.ayv.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils {

    @Inject
    public BitmapUtils() {}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToRecycle, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inMutable is set because the decoder only reuses mutable bitmaps through inBitmap; an
        // inSampleSize of 2 decodes at half width and half height.
        options.inBitmap = bitmapToRecycle;
        options.inSampleSize = inSampleSize;
        options.inMutable = true;
        return options;
    }

    public int getEstimatedBitmapSizeInBytes(int width, int height) {
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
        // Example: 1920 by 1080 in ARGB_8888 gives 1920*1080*4 = 8,294,400 bytes; products above
        // Integer.MAX_VALUE wrap around in int arithmetic.
        return width * height * getBytesPerPixel(config);
    }

    public int getBytesPerPixel(Bitmap.Config config) {
        int bytes;
        switch (config) {
            case ALPHA_8:
                bytes = 1;
                break;
            case ARGB_4444:
                    // ARGB_4444 counts as 4 bytes from KitKat on and 2 bytes before it; any config
                    // not listed here throws IllegalArgumentException.
                    bytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 4 : 2;
                break;
            case RGB_565:
                bytes = 2;
                break;
            case ARGB_8888:
                bytes = 4;
                break;
            default:
                throw new IllegalArgumentException("Unsupported config: " + config);
        }

        return bytes;
    }
}
