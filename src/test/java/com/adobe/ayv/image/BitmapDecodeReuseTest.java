/*
 * Checks that decodeFile reuses pooled bitmaps. A decode that is released gives its bitmap back to
 * the pool. A later decode of a different size gets another bitmap. A decode of the same size gets
 * the released bitmap again, with the new image's pixels drawn into it.
 */
package com.adobe.ayv.image;

import android.graphics.Bitmap;

import com.adobe.ayv.MainApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/**
 * BitmapFactory.decodeFile draws an image of the same size into the pooled bitmap that a released
 * decode gave back, and a different size into a new one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapDecodeReuseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a solid-colour PNG of the given size into the temporary folder, so each decode reads
     * a real image file whose size and colour are known.
     */
    private File image(String name, int width, int height, int color) throws Exception {
        File file = folder.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void releasedDecodeIsReusedForSameSizeOnly() throws Exception {
        BitmapFactory factory = MainApplication.getApplication().getApplicationGraph().get(BitmapFactory.class);
        RefCountedBitmap red = factory.decodeFile(image("red.png", 30, 20, 0xffff0000).getPath());
        Bitmap bitmap = red.getBitmap();
        // Releasing the only reference hands the 30×20 bitmap back to the pool. The wide decode is
        // never released, so its bitmap never joins the pool.
        red.release();

        RefCountedBitmap wide = factory.decodeFile(image("wide.png", 31, 20, 0xff00ff00).getPath());
        assertNotSame(bitmap, wide.getBitmap());

        RefCountedBitmap blue = factory.decodeFile(image("blue.png", 30, 20, 0xff0000ff).getPath());
        assertSame(bitmap, blue.getBitmap());
        // The opaque blue pixel shows that the second 30×20 decode drew over the reused bitmap and
        // left none of the red behind.
        assertEquals(0xff0000ff, bitmap.getPixel(3, 3));
    }
}
