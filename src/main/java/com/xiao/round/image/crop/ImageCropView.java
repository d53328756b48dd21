/*
 * Image view that fits its bitmap inside the view and centres it, draws the crop overlay and
 * mosaic preview on top, and saves the mosaic as a JPEG. Each layout rebuilds the image matrix and
 * then a new overlay from it, which resets the crop rectangle. Touches go to that overlay, and the
 * view serves as the overlay's colour sampler by reading pixels from its own bitmap. saveMosaic
 * draws the full-resolution mosaic onto a mutable copy and returns the written path, or null on
 * failure.
 */
package com.xiao.round.image.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.xiao.crop.hit.PointResolver;

import java.io.File;
import java.io.FileOutputStream;

public class ImageCropView extends ImageView implements PointResolver {
    private CropOverlay overlay = null;
    private String defaultDir = Environment.getExternalStorageDirectory().getPath();
    /**
     * Starting cell size input for the overlay, replaced when the seek bar calls setMosaicSize.
     */
    private int mosaicSize = 50;
    public ImageCropView(Context context) {
        this(context, null);
    }
    public ImageCropView(Context context, AttributeSet attribute) {
        this(context, attribute, 0);
    }
    public ImageCropView(Context context, AttributeSet attribute, int defStyle) {
        super(context, attribute, defStyle);
    }
    /**
     * The mosaic is drawn before the handles, so the border and handles stay on top of it.
     */
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (this.overlay != null) {
            this.overlay.drawMosaicPreview(canvas, this.mosaicSize);
            this.overlay.drawHandles(canvas);
        }
    }
    /**
     * Rebuilds the image matrix: translation is first clamped, then the scale is reset to fit the
     * image inside the view, and any axis smaller than the view is centred. Example: view
     * 1080x1920 and bitmap 2048x1536 give scale 1080/2048, a displayed height of 810, and a y
     * offset of 960 - 405 = 555.
     */
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final float[] array = new float[9];
        this.getImageMatrix().getValues(array);
        final int width = this.getWidth();
        final int height = this.getHeight();
        final Drawable drawable = this.getDrawable();
        if (drawable != null) {
            final int intrinsicWidth = drawable.getIntrinsicWidth();
            final int intrinsicHeight = drawable.getIntrinsicHeight();
            // These clamps use the old scale; the translation they leave survives only on an axis
            // that the new scale makes exactly fill the view, since smaller axes are centred
            // below.
            if (array[2] < width - (int) (intrinsicWidth * array[0])) {
                array[2] = width - (int) (intrinsicWidth * array[0]);
            }
            if (array[5] < height - (int) (intrinsicHeight * array[4])) {
                array[5] = height - (int) (intrinsicHeight * array[4]);
            }
            if (array[2] > 0.0f) {
                array[2] = 0.0f;
            }
            if (array[5] > 0.0f) {
                array[5] = 0.0f;
            }
            // The longer side is fitted first; both scales are kept equal so the image keeps its
            // aspect ratio.
            if (intrinsicWidth >= intrinsicHeight) {
                final float scale = width / (float)intrinsicWidth;
                array[4] = scale;
                array[0] = scale;
            }
            else {
                final float scale = height / (float)intrinsicHeight;
                array[4] = scale;
                array[0] = scale;
            }
            // If the other side still overflows, as with a wide image in a short view, the scale
            // is reduced to fit that side instead.
            if ((int) (intrinsicWidth * array[0]) > width) {
                final float scale = width / (float)intrinsicWidth;
                array[4] = scale;
                array[0] = scale;
            }
            if ((int) (intrinsicHeight * array[4]) > height) {
                final float scale = height / (float)intrinsicHeight;
                array[4] = scale;
                array[0] = scale;
            }
            if ((int) (intrinsicWidth * array[0]) < width) {
                array[2] = width / 2.0f - (int) (intrinsicWidth * array[0]) / 2.0f;
            }
            if ((int) (intrinsicHeight * array[4]) < height) {
                array[5] = height / 2.0f - (int) (intrinsicHeight * array[4]) / 2.0f;
            }
            Matrix imageMatrix = new Matrix();
            imageMatrix.setValues(array);
            setImageMatrix(imageMatrix);
        }
        if (drawable != null) {
            // A new overlay on every layout pass resets the crop rectangle to the initial centred
            // rect.
            this.overlay = new CropOverlay(this.getContext(), drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), this.getImageMatrix());
            this.overlay.setColorSampler(this);
        }
    }
    /**
     * Always returns true so the view keeps receiving the rest of each gesture; only a move the
     * overlay accepts triggers a redraw.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (this.overlay != null) {
            // The action is not masked, so a second finger's pointer events match none of these.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    this.overlay.onTouchDown(event);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    this.overlay.resetDrag();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (this.overlay.onTouchMove(event)) {
                        this.invalidate();
                    }
                    break;
                }
            }
        }
        return true;
    }
    /**
     * Draws on a mutable ARGB_8888 copy so the displayed bitmap is left unchanged. Writes a JPEG
     * named by the current time at quality 100 under DCIM/Mosaic, and returns its path, or null if
     * compression reports failure or anything throws, including running out of memory.
     */
    public final String saveMosaic() {
        try {
            final Bitmap bitmap = ((BitmapDrawable) this.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            if (this.overlay != null) {
                this.overlay.drawMosaicFull(canvas, this.mosaicSize);
            }
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + File.separator + "Mosaic";
            if (TextUtils.isEmpty(path)) {
                path = "/mnt/sdcard/Mosaic";
            }
            final File dir = new File(path);
            // If the directory cannot be created, opening the stream below throws and the method
            // returns null.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            final String filePath = dir.getPath() + File.separator + System.currentTimeMillis() + ".jpeg";
            final File file = new File(filePath);
            final FileOutputStream fileOutputStream = new FileOutputStream(file);
            final boolean compressed;
            // The finally closes the stream and recycles the copy even when compress throws.
            try {
                compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
                bitmap.recycle();
            }
            if (compressed) {
                return filePath;
            }
            return null;
        }catch (OutOfMemoryError e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public final void setMosaicSize(int n) {
        this.mosaicSize = n;
    }
    @Override
    public final int resolve(float x, float y) {
        try {
            return ((BitmapDrawable)this.getDrawable()).getBitmap().getPixel((int)x, (int)y);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return Color.BLACK;
    }
    /**
     * The overlay exists only after a layout with an image, since onLayout is its only creator.
     */
    public final void release() {
        this.overlay.release();
    }
}
