/*
 * Checks that decodeFile returns null, rather than throwing, for a file whose bytes are not an
 * image. It also checks that a real PNG decodes to a bitmap with the width and height it was
 * written with.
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
import static org.junit.Assert.assertNull;

/**
 * decodeFile of an asset file that is not an image (the platform reports its size as -1x-1, the
 * unknown Dimension) gives null rather than throwing, while a real image decodes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapFactoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void undecodableFileGivesNullAndImageDecodes() throws Exception {
        BitmapFactory factory = MainApplication.getApplication().getApplicationGraph().get(BitmapFactory.class);

        // The bytes are plain text under an image file name, so only the content can make the
        // decode fail.
        File broken = folder.newFile("broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        assertNull(factory.decodeFile(broken.getPath()));

        File image = folder.newFile("image.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A blank 30×20 ARGB PNG goes through decodeFile and must come back 30 wide and 20 high.
        Bitmap decoded = factory.decodeFile(image.getPath()).getBitmap();
        assertEquals(30, decoded.getWidth());
        assertEquals(20, decoded.getHeight());
    }
}
