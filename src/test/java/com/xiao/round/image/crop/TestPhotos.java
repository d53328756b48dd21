/*
 * Shared fixtures for the crop tests. picture writes an 8 px red/green checker PNG that open loads
 * into ImageCropActivity. cropRect reads the overlay's private rectangle by reflection. idleUntil
 * alternates sleeping and idling the main looper until background work shows a result.
 * MediaProvider returns one DATA row, and its static path must be set before each query.
 */
package com.xiao.round.image.crop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Pictures, a media provider and helpers that the tests share. */
public final class TestPhotos {
    /** A PNG of 8 px squares in four colours, so that mosaic cells stand out. */
    public static File picture(File dir, String name, int w, int h) throws Exception {
        // Creates the folder first, since the external storage folders may not exist yet in a
        // fresh run.
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = pattern(w, h);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so each pixel read back matches pattern exactly, which is what the
            // exact tests rely on.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static Bitmap pattern(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Red is 255 on odd 8 px columns and green on odd 8 px rows: for example (10, 3)
                // gives x / 8 = 1 and y / 8 = 0, so pure red.
                bitmap.setPixel(x, y, Color.rgb(x / 8 % 2 * 255, y / 8 % 2 * 255, 0));
            }
        }
        return bitmap;
    }

    public static ImageCropActivity open(Uri uri) {
        // setup() runs create, start and resume, so a URI that cannot be opened has already made
        // the activity finish by the time this returns.
        return Robolectric.buildActivity(ImageCropActivity.class, new Intent().setData(uri)).setup().get();
    }

    /** The overlay's crop rectangle in view coordinates. */
    public static RectF cropRect(Object viewOrOverlay) throws Exception {
        Object overlay = viewOrOverlay;
        // An ImageCropView is first unwrapped to its private overlay field; a CropOverlay is used
        // as it is.
        if (viewOrOverlay instanceof ImageCropView) {
            Field field = ImageCropView.class.getDeclaredField("overlay");
            field.setAccessible(true);
            overlay = field.get(viewOrOverlay);
        }
        Field rect = CropOverlay.class.getDeclaredField("cropRect");
        rect.setAccessible(true);
        // Returns a copy, so later touches do not change a rectangle a test has kept.
        return new RectF((RectF) rect.get(overlay));
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s: sleeping lets background threads run, and idling
        // runs what they posted to the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Stands in for Android's media provider: one DATA row, for _id 42 when an id is asked. */
    public static final class MediaProvider extends ContentProvider {
        /**
         * Static and never reset here, so each test sets it before querying; null makes query
         * return no cursor.
         */
        public static String path = null;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (path == null) {
                return null;
            }
            // The columns come from the caller's projection, and the row holds a single value, so
            // a one-column projection is expected.
            MatrixCursor cursor = new MatrixCursor(projection);
            // No arguments, or a first argument of "42", yields the row; any other id yields an
            // empty cursor, for example "7".
            if (args == null || "42".equals(args[0])) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
