/*
 * Keeps a crop rectangle over a displayed image, lets touches resize it by its four edges or drag
 * it whole, and paints a mosaic of solid cells inside it. The constructor reads scale and offset
 * from the view's image matrix. onTouchDown picks a drag mode and records start positions, and
 * onTouchMove applies them until resetDrag clears the mode. drawMosaicPreview works in view
 * pixels, while drawMosaicFull maps the same grid into bitmap pixels; both fill each cell with the
 * colour the sampler returns for the cell's centre, and paint nothing when no sampler is set.
 */
package com.xiao.round.image.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.xiao.crop.hit.PointResolver;
import com.xiao.mosaic.R;

public final class CropOverlay {
    /**
     * Crop area in view pixels, replaced by the constructor and changed only by the touch methods.
     */
    private RectF cropRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    /**
     * Scratch rect reused for each edge's hit band in onTouchDown, so a touch allocates nothing.
     */
    private RectF touchRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    private float lastTouch = 0.0f;
    private float anchor = 0.0f;
    // -1 none, 0 move whole rect, 1 top edge, 2 bottom edge, 3 left edge, 4 right edge
    private int dragMode = -1;
    private Paint borderPaint = new Paint();
    private Paint handlePaint = new Paint();
    /**
     * The displayed image size, and its offset in the view.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int imageLeft = 0;
    private int imageTop = 0;
    /**
     * Horizontal scale taken from the matrix; both mosaic methods divide by it on both axes to
     * turn view offsets into bitmap pixels.
     */
    private float scale = 0.0f;
    private Context context = null;
    private Bitmap upDownHandle = null;
    private Bitmap leftRightHandle = null;
    private int borderColor = 0xa096bffe;
    /**
     * Gives the pixel colour at bitmap coordinates; set by setColorSampler and cleared by release,
     * after which both mosaic methods draw nothing.
     */
    private PointResolver colorSampler = null;
    /**
     * Cell rect and paint are reused for every cell, so drawing a mosaic allocates nothing per
     * cell.
     */
    private RectF cellRect = new RectF();
    private Paint cellPaint = new Paint();
    public CropOverlay(final Context context, int bitmapWidth, int bitmapHeight, final Matrix matrix) {
        this.context = context;
        this.upDownHandle = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.crop_up_down)).getBitmap();
        this.leftRightHandle = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.crop_left_right)).getBitmap();
        this.borderPaint.setColor(this.borderColor);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(10.0f);
        // Matrix values are row-major: indexes 0 and 4 are the x and y scale, and 2 and 5 the x
        // and y translation.
        final float[] array = new float[9];
        matrix.getValues(array);
        this.scale = array[0];
        // The casts truncate, so the displayed size can be up to one pixel short of the exact
        // scaled size.
        this.imageWidth = (int)(bitmapWidth * array[0]);
        this.imageHeight = (int)(bitmapHeight * array[4]);
        this.imageLeft = (int)array[2];
        this.imageTop = (int)array[5];
        // The starting rectangle is centred on the image and covers half the displayed size on
        // each axis: a 1080x810 image at (0,555) gives 270..810 by 757.5..1162.5.
        final int centerX = (int)(array[2] + this.imageWidth / 2);
        final int centerY = (int)(array[5] + this.imageHeight / 2);
        this.cropRect.left = centerX - this.imageWidth / 4.0f;
        this.cropRect.right = centerX + this.imageWidth / 4.0f;
        this.cropRect.top = centerY - this.imageHeight / 4.0f;
        this.cropRect.bottom = centerY + this.imageHeight / 4.0f;
    }
    private int imageBottom() {
        return this.imageTop + this.imageHeight;
    }
    private int imageRight() {
        return this.imageLeft + this.imageWidth;
    }
    public final void resetDrag() {
        this.dragMode = -1;
    }
    /**
     * Draws the border, then centres the up-down bitmap on the midpoints of the top and bottom
     * edges and the left-right bitmap on the midpoints of the sides. If release has nulled the
     * bitmaps, the exception is printed and only the border is drawn.
     */
    public final void drawHandles(final Canvas canvas) {
        try {
            canvas.drawRect(this.cropRect, this.borderPaint);
            canvas.drawBitmap(this.upDownHandle, this.cropRect.left + this.cropRect.width() / 2.0f - this .upDownHandle.getWidth() / 2, this.cropRect.top - this.upDownHandle.getHeight() / 2, this.handlePaint);
            canvas.drawBitmap(this.upDownHandle, this.cropRect.left + this.cropRect.width() / 2.0f - this .upDownHandle.getWidth() / 2, this.cropRect.bottom - this.upDownHandle.getHeight() / 2, this.handlePaint);
            canvas.drawBitmap(this.leftRightHandle, this.cropRect.left - this.leftRightHandle.getWidth() / 2, this.cropRect.top + this.cropRect.height() / 2.0f - this.leftRightHandle.getHeight() / 2, this.handlePaint);
            canvas.drawBitmap(this.leftRightHandle, this.cropRect.right - this.leftRightHandle.getWidth() / 2, this.cropRect.top + this.cropRect.height() / 2.0f - this.leftRightHandle.getHeight() / 2, this.handlePaint);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Splits the rect into whole cells of about cellSize pixels, then stretches them so the grid
     * fills the rect exactly. Each cell's centre goes back to bitmap pixels by subtracting the
     * image offset and dividing by scale. Example: mosaicSize 50 gives cellSize 30, and a 540x405
     * rect gives 18 columns and 13 rows of 30 by 31.15 pixel cells.
     */
    public final void drawMosaicPreview(final Canvas canvas, final int mosaicSize) {
        // Cell size grows linearly: mosaicSize 0 gives 5 pixels and 100 gives 55.
        final float cellSize = 5.0f + 0.5f * mosaicSize;
        int columns = (int)(this.cropRect.width() / cellSize);
        int rows = (int)(this.cropRect.height() / cellSize);
        // A rect smaller than one cell still gets one column or row, so the cell size below is
        // never divided by zero.
        if (columns == 0) {
            columns = 1;
        }
        if (rows == 0) {
            rows = 1;
        }
        final float cellWidth = this.cropRect.width() / columns;
        final float cellHeight = this.cropRect.height() / rows;
        for (int i = 0; i < columns; ++i) {
            for (int j = 0; j < rows; ++j) {
                final float left = this.cropRect.left + i * cellWidth;
                final float top = this.cropRect.top + j * cellHeight;
                this.cellRect.set(left, top, left + cellWidth, top + cellHeight);
                if (this.colorSampler != null) {
                    int color = this.colorSampler.resolve((this.cellRect.centerX() - this.imageLeft) / this.scale, (this.cellRect.centerY() - this.imageTop) / this.scale);
                    this.cellPaint.setColor(color);
                    canvas.drawRect(this.cellRect, this.cellPaint);
                }
            }
        }
    }
    /**
     * Tests the hit bands in the order top, bottom, left, right, each reaching 30 pixels either
     * side of its edge, so where bands overlap inside a corner the earlier edge wins. The bands
     * span only the rect's own length, so points diagonally outside a corner hit none. A touch
     * inside the rect but in no band moves the whole rect, and a touch elsewhere leaves dragMode
     * as it was.
     */
    public final void onTouchDown(final MotionEvent motionEvent) {
        this.touchRect.set(this.cropRect.left, this.cropRect.top - 30.0f, this.cropRect.right, this.cropRect.top + 30.0f);
        if (this.touchRect.contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
            this.dragMode = 1;
            // For the top and bottom edges lastTouch holds the down Y, and for the sides the down X.
            // anchor holds the opposite edge, or the last Y when the whole rect is moved.
            this.lastTouch = motionEvent.getY();
            this.anchor = this.cropRect.bottom;
            return;
        }
        this.touchRect.set(this.cropRect.left, this.cropRect.bottom - 30.0f, this.cropRect.right, this.cropRect.bottom + 30.0f);
        if (this.touchRect.contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
            this.dragMode = 2;
            this.lastTouch = motionEvent.getY();
            this.anchor = this.cropRect.top;
            return;
        }
        this.touchRect.set(this.cropRect.left - 30.0f, this.cropRect.top, this.cropRect.left + 30.0f, this.cropRect.bottom);
        if (this.touchRect.contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
            this.dragMode = 3;
            this.lastTouch = motionEvent.getX();
            this.anchor = this.cropRect.right;
            return;
        }
        this.touchRect.set(this.cropRect.right - 30.0f, this.cropRect.top, this.cropRect.right + 30.0f, this.cropRect.bottom);
        if (this.touchRect.contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
            this.dragMode = 4;
            this.lastTouch = motionEvent.getX();
            this.anchor = this.cropRect.left;
            return;
        }
        if (this.cropRect.contains(motionEvent.getX(), motionEvent.getY())) {
            this.dragMode = 0;
            this.lastTouch = motionEvent.getX();
            this.anchor = motionEvent.getY();
        }
    }
    public final void setColorSampler(final PointResolver colorSampler) {
        this.colorSampler = colorSampler;
    }
    /**
     * Drops the handle bitmaps and the sampler, so later draws paint only the border.
     */
    public final void release() {
        this.upDownHandle = null;
        this.leftRightHandle = null;
        this.colorSampler = null;
    }
    /**
     * Builds the same grid as drawMosaicPreview from the view-space rect, then converts every
     * coordinate to bitmap pixels for a canvas that draws in bitmap coordinates. Example: scale
     * 0.5, imageLeft 0 and a rect starting at x 270, 540 wide in 18 columns, give cells 60 bitmap
     * pixels wide starting at x 540.
     */
    public final void drawMosaicFull(final Canvas canvas, final int mosaicSize) {
        final float cellSize = 5.0f + 0.5f * mosaicSize;
        int columns = (int)(this.cropRect.width() / cellSize);
        int rows = (int)(this.cropRect.height() / cellSize);
        if (columns == 0) {
            columns = 1;
        }
        if (rows == 0) {
            rows = 1;
        }
        final float cellWidth = this.cropRect.width() / columns / this.scale;
        final float cellHeight = this.cropRect.height() / rows / this.scale;
        for (int i = 0; i < columns; ++i) {
            for (int j = 0; j < rows; ++j) {
                final float left = (this.cropRect.left - this.imageLeft) / this.scale + i * cellWidth;
                final float top = (this.cropRect.top - this.imageTop) / this.scale + j * cellHeight;
                this.cellRect.set(left, top, left + cellWidth, top + cellHeight);
                if (this.colorSampler != null) {
                    // The centre is already in bitmap pixels here, so it goes to the sampler
                    // unconverted.
                    int color = this.colorSampler.resolve(this.cellRect.centerX(), this.cellRect.centerY());
                    this.cellPaint.setColor(color);
                    canvas.drawRect(this.cellRect, this.cellPaint);
                }
            }
        }
    }
    /**
     * An edge drag resizes symmetrically: the opposite edge moves the same distance the other way,
     * measured from the start values onTouchDown stored, which stay fixed for the whole drag.
     * Returns false only when no drag is active, and the view then skips the redraw.
     */
    public final boolean onTouchMove(final MotionEvent motionEvent) {
        if (this.dragMode == 1) {
            // Example: bottom 1162 and a down Y of 760; moving to Y 700 gives bottom 1162 + 60 =
            // 1222 and top 700.
            final int bottom = (int)(this.anchor + (this.lastTouch - motionEvent.getY()));
            // The change applies only while the height stays above 100 pixels; otherwise the rect
            // keeps its last accepted shape.
            if (bottom - motionEvent.getY() > 100.0f) {
                this.cropRect.top = (int)motionEvent.getY();
                this.cropRect.bottom = bottom;
            }
        }
        else if (this.dragMode == 2) {
            final int top = (int)(this.anchor + (this.lastTouch - motionEvent.getY()));
            if (motionEvent.getY() - top > 100.0f) {
                this.cropRect.bottom = (int)motionEvent.getY();
                this.cropRect.top = top;
            }
        }
        else if (this.dragMode == 3) {
            final int right = (int)(this.anchor + (this.lastTouch - motionEvent.getX()));
            if (right - motionEvent.getX() > 100.0f) {
                this.cropRect.left = (int)motionEvent.getX();
                this.cropRect.right = right;
            }
        }
        else if (this.dragMode == 4) {
            final int left = (int)(this.anchor + (this.lastTouch - motionEvent.getX()));
            if (motionEvent.getX() - left > 100.0f) {
                this.cropRect.right = (int)motionEvent.getX();
                this.cropRect.left = left;
            }
        }
        else {
            // The only other mode is -1, meaning no drag is in progress.
            if (this.dragMode != 0) {
                return false;
            }
            // Each axis is checked on its own: a shift that would push the rect off the image on
            // one axis is dropped for that axis, so the rect slides along a border instead of
            // stopping.
            final int left = (int)(motionEvent.getX() - this.lastTouch + this.cropRect.left);
            boolean blockedX;
            // Example: image 0..1080 and a rect at left 270, 540 wide; moving 300 to the right
            // gives 570 + 540 = 1110 > 1080, so dx becomes 0.
            if (left < this.imageLeft) {
                blockedX = true;
            }
            else if (left + this.cropRect.width() > this.imageRight()) {
                blockedX = true;
            }
            else {
                blockedX = false;
            }
            float dx;
            if (!blockedX) {
                dx = motionEvent.getX() - this.lastTouch;
            }
            else {
                dx = 0.0f;
            }
            final int top = (int)(motionEvent.getY() - this.anchor + this.cropRect.top);
            boolean blockedY = false;
            if (top < this.imageTop) {
                blockedY = true;
            }
            else if (top + this.cropRect.height() > this.imageBottom()) {
                blockedY = true;
            }
            float dy;
            if (!blockedY) {
                dy = motionEvent.getY() - this.anchor;
            }
            else {
                dy = 0.0f;
            }
            this.cropRect.offset(dx, dy);
            // The reference point is reset on every event, so each delta is relative to the last
            // one, and movement dropped on a blocked axis is not made up later.
            this.lastTouch = motionEvent.getX();
            this.anchor = motionEvent.getY();
        }
        // A whole-rect move depends on the blocking above instead of this clamp. Each edge is
        // clamped on its own, so an edge drag stops being symmetric once the mirrored edge reaches
        // the image border.
        if (this.dragMode != 0) {
            if (this.cropRect.top < this.imageTop) {
                this.cropRect.top = this.imageTop;
            }
            if (this.cropRect.bottom > this.imageBottom()) {
                this.cropRect.bottom = this.imageBottom();
            }
            if (this.cropRect.left < this.imageLeft) {
                this.cropRect.left = this.imageLeft;
            }
            if (this.cropRect.right > this.imageRight()) {
                this.cropRect.right = this.imageRight();
            }
        }
        return true;
    }
}
