/*
 * Checks BitmapUtilsKt under Robolectric: decodeScaled must shrink a picture by a whole sample
 * factor taken from its longer side, and must return null for a file that does not exist.
 * getPathFromUri is checked against TestPhotos.MediaProvider, which answers with a path, with no
 * rows, or with no cursor at all.
 */
package com.xiao.bitmap.util;

import static com.xiao.round.image.crop.TestPhotos.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.xiao.round.image.crop.TestPhotos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsKtTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void decodeScaledSamplesByCeilingOfLongerSide() throws Exception {
        // A 1100 x 500 picture with a limit of 1024 gives 1100 / 1024 rounded up, which is 2, so
        // the width becomes 1100 / 2 = 550; the tall case below checks that the height is used
        // when it is the longer side.
        Bitmap wide = BitmapUtilsKt.decodeScaled(picture(context.getCacheDir(), "w.png", 1100, 500).getPath(), 1024);
        assertEquals(550, wide.getWidth());
        Bitmap tall = BitmapUtilsKt.decodeScaled(picture(context.getCacheDir(), "t.png", 500, 1100).getPath(), 1024);
        assertEquals(550, tall.getHeight());
        // With a limit of 2048, 1100 / 2048 rounds up to 1, so the picture keeps its full width.
        assertEquals(1100, BitmapUtilsKt.decodeScaled(picture(context.getCacheDir(), "w.png", 1100, 500).getPath(), 2048).getWidth());
        assertNull(BitmapUtilsKt.decodeScaled(new File(context.getCacheDir(), "missing.png").getPath(), 1024));
    }

    @Test
    public void pathFromUriIsNullWithoutCursorOrRows() {
        Robolectric.setupContentProvider(TestPhotos.MediaProvider.class, "media");
        Uri uri = Uri.parse("content://media/external/images/media");
        TestPhotos.MediaProvider.path = "/sdcard/a.png";
        // The provider adds its row only when the first argument is "42", so "7" yields an empty
        // cursor and therefore null.
        assertEquals("/sdcard/a.png", BitmapUtilsKt.getPathFromUri(context, uri, "_id=?", new String[] {"42"}));
        assertNull(BitmapUtilsKt.getPathFromUri(context, uri, "_id=?", new String[] {"7"}));
        // With no path the provider returns no cursor at all, which must also give null rather
        // than an exception.
        TestPhotos.MediaProvider.path = null;
        assertNull(BitmapUtilsKt.getPathFromUri(context, uri, null, null));
    }
}
