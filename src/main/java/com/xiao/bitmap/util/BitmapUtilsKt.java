/*
 * Resolves a media content Uri to a file path through the content resolver, and decodes an image
 * file downsampled so its longer side ends up near a target size. decodeScaled reads the width and
 * height with two bounds-only decodes, computes an integer sample size from the longer side, then
 * decodes the pixels from a stream it opened beforehand.
 */
package com.xiao.bitmap.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public final class BitmapUtilsKt {
    /**
     * Queries only the DATA column and returns the first row's value, or null when the resolver
     * returns no cursor or the cursor has no rows; the finally block closes the cursor on every
     * exit path.
     */
    public static String getPathFromUri(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        try {
            cursor = context.getContentResolver().query(uri, proj, selection, selectionArgs, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(cursor.getColumnIndexOrThrow(proj[0]));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * With inJustDecodeBounds set, only the header is parsed and no pixel memory is allocated;
     * outWidth is -1 when the file can't be decoded, and any thrown exception gives 0.
     */
    private static int readWidth(String pathName) {
        int result = 0;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, options);
            result = options.outWidth;
        } catch (Exception ex) {
            result = 0;
        }
        return result;
    }

    /**
     * Same bounds-only decode as readWidth, reading outHeight instead, so the file is opened and
     * parsed a second time.
     */
    private static int readHeight(String pathName) {
        int result = 0;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, options);
            result = options.outHeight;
        } catch (Exception ex) {
            result = 0;
        }
        return result;
    }

    public static Bitmap decodeScaled(String path, int targetSize) {
        Log.d("PANDAZ", "bitmap size : " + targetSize);
        int w, h;
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            File f = new File(path);
            fis = new FileInputStream(f);
            w = readWidth(path);
            h = readHeight(path);
            // Scale is the longer side divided by targetSize, rounded up: 3000x2000 with target
            // 1000 gives 3, and 2500x2000 gives 2 plus 1 for the remainder, so 3. A targetSize of
            // 0 throws ArithmeticException, which the catch below turns into a null result.
            int scale = 1;
            if (w > h) {
                scale = w / targetSize;
                if (w % targetSize > 0) scale++;
            } else {
                scale = h / targetSize;
                if (h % targetSize > 0) scale++;
            }
            // An image smaller than the target gives 0, and a failed bounds read (-1 by -1) also
            // gives 0. Both are clamped to 1, which decodes at full size.
            if (scale <= 0) scale = 1;
            Log.d("PANDAZ", "bitmap scale : " + scale);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The decoder rounds inSampleSize down to a power of two, so a computed 3 samples at
            // 2.
            opt.inSampleSize = scale;
            // Reads from the stream opened before the bounds reads; those reads open the file by
            // path, so this stream is still at its start.
            bitmap = BitmapFactory.decodeStream(fis, null, opt);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e2) {
                }
            }
        }
        return bitmap;
    }
}
