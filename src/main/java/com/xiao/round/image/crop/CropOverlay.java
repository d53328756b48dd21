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

/**
 * A crop rectangle with drag handles, in view coordinates, kept inside the displayed image. Mosaic
 * cells take colours sampled from the bitmap through the PointResolver.
 */
public final class CropOverlay {
    private RectF cropRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    private RectF touchRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    private float lastTouchX = 0.0f;
    private float anchor = 0.0f;
    // -1 none, 0 move whole rect, 1 top edge, 2 bottom edge, 3 left edge, 4 right edge
    private int dragMode = -1;
    private Paint borderPaint = new Paint();
    private Paint handlePaint = new Paint();
    /**
     * cropWidth and cropHeight hold the displayed image size, not the crop rectangle's size.
     * imageLeft and imageTop are the image's offset in the view.
     */
    private int cropWidth = 0;
    private int cropHeight = 0;
    private int imageLeft = 0;
    private int imageTop = 0;
    private float scale = 0.0f;
    private Context context = null;
    private Bitmap upDownHandle = null;
    private Bitmap leftRightHandle = null;
    private int borderColor = 0xa096bffe;
    private PointResolver colorSampler = null;
    private RectF cellRect = new RectF();
    private Paint cellPaint = new Paint();
    public CropOverlay(final Context context, int cropWidth, int cropHeight, final Matrix matrix) {
        this.context = context;
        this.upDownHandle = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.crop_up_down)).getBitmap();
        this.leftRightHandle = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.crop_left_right)).getBitmap();
        this.borderPaint.setColor(this.borderColor);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(10.0f);
        final float[] array = new float[9];
        matrix.getValues(array);
        // Only the x scale is kept, because onLayout sets both scales to the same value.
        this.scale = array[0];
        this.cropWidth = (int)(cropWidth * array[0]);
        this.cropHeight = (int)(cropHeight * array[4]);
        this.imageLeft = (int)array[2];
        this.imageTop = (int)array[5];
        // The parameters are reused as the image centre. The starting rectangle is centred and
        // covers half the displayed size on each axis: a 1080x810 image at (0,555) gives 270..810
        // by 757.5..1162.5.
        cropWidth = (int)(array[2] + this.cropWidth / 2);
        cropHeight = (int)(array[5] + this.cropHeight / 2);
        this.cropRect.left = cropWidth - this.cropWidth / 4.0f;
        this.cropRect.right = cropWidth + this.cropWidth / 4.0f;
        this.cropRect.top = cropHeight - this.cropHeight / 4.0f;
        this.cropRect.bottom = cropHeight + this.cropHeight / 4.0f;
    }
    private int imageBottom() {
        return this.imageTop + this.cropHeight;
    }
    private int imageRight() {
        return this.imageLeft + this.cropWidth;
    }
    public final void resetDrag() {
        this.dragMode = -1;
    }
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
    public final void drawMosaicPreview(final Canvas canvas, final int n) {
        // The cell side is 5 + 0.5*size px, so size 50 gives 30 px and a 540 px wide rect gets 18
        // columns. Each count is at least 1, and cells are stretched so the grid fills the rect
        // exactly.
        final float n2 = 5.0f + 0.5f * n;
        int width = (int)(this.cropRect.width() / n2);
        int height = (int)(this.cropRect.height() / n2);
        if (width == 0) {
            width = 1;
        }
        if (height == 0) {
            height = 1;
        }
        final float n3 = this.cropRect.width() / width;
        final float n4 = this.cropRect.height() / height;
        for (int i = 0; i < width; ++i) {
            for (int j = 0; j < height; ++j) {
                final float n5 = this.cropRect.left + i * n3;
                final float n6 = this.cropRect.top + j * n4;
                this.cellRect.set(n5, n6, n5 + n3, n6 + n4);
                if (this.colorSampler != null) {
                    // The cell centre is mapped from view to bitmap pixels before sampling.
                    int resolve = this.colorSampler.resolve((this.cellRect.centerX() - this.imageLeft) / this.scale, (this.cellRect.centerY() - this.imageTop) / this.scale);
                    this.cellPaint.setColor(resolve);
                    canvas.drawRect(this.cellRect, this.cellPaint);
                }
            }
        }
    }
    public final void onTouchDown(final MotionEvent motionEvent) {
        // 30 px bands around the edges are tested top, bottom, left, right, then the interior. The
        // first hit wins, so corners resize vertically.
        this.touchRect.set(this.cropRect.left, this.cropRect.top - 30.0f, this.cropRect.right, this.cropRect.top + 30.0f);
        if (this.touchRect.contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
            this.dragMode = 1;
            // For the top and bottom edges lastTouchX holds the down Y. anchor holds the opposite
            // edge, or the last Y when the whole rect is moved.
            this.lastTouchX = motionEvent.getY();
            this.anchor = this.cropRect.bottom;
            return;
        }
        this.touchRect.set(this.cropRect.left, this.cropRect.bottom - 30.0f, this.cropRect.right, this.cropRect.bottom + 30.0f);
        if (this.touchRect.contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
            this.dragMode = 2;
            this.lastTouchX = motionEvent.getY();
            this.anchor = this.cropRect.top;
            return;
        }
        this.touchRect.set(this.cropRect.left - 30.0f, this.cropRect.top, this.cropRect.left + 30.0f, this.cropRect.bottom);
        if (this.touchRect.contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
            this.dragMode = 3;
            this.lastTouchX = motionEvent.getX();
            this.anchor = this.cropRect.right;
            return;
        }
        this.touchRect.set(this.cropRect.right - 30.0f, this.cropRect.top, this.cropRect.right + 30.0f, this.cropRect.bottom);
        if (this.touchRect.contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
            this.dragMode = 4;
            this.lastTouchX = motionEvent.getX();
            this.anchor = this.cropRect.left;
            return;
        }
        // A touch outside every band and outside the rect leaves dragMode unchanged, which is -1
        // after each up.
        if (this.cropRect.contains(motionEvent.getX(), motionEvent.getY())) {
            this.dragMode = 0;
            this.lastTouchX = motionEvent.getX();
            this.anchor = motionEvent.getY();
        }
    }
    public final void setColorSampler(final PointResolver colorSampler) {
        this.colorSampler = colorSampler;
    }
    public final void release() {
        this.upDownHandle = null;
        this.leftRightHandle = null;
        this.colorSampler = null;
    }
    public final void drawMosaicFull(final Canvas canvas, final int n) {
        final float n2 = 5.0f + 0.5f * n;
        int width = (int)(this.cropRect.width() / n2);
        int height = (int)(this.cropRect.height() / n2);
        if (width == 0) {
            width = 1;
        }
        if (height == 0) {
            height = 1;
        }
        // Uses the same cell counts as the preview, so the saved grid matches it, but sizes and
        // positions are in bitmap pixels. A 30 px screen cell at scale 0.527 is about 57 px.
        final float n3 = this.cropRect.width() / width / this.scale;
        final float n4 = this.cropRect.height() / height / this.scale;
        for (int i = 0; i < width; ++i) {
            for (int j = 0; j < height; ++j) {
                final float n5 = (this.cropRect.left - this.imageLeft) / this.scale + i * n3;
                final float n6 = (this.cropRect.top - this.imageTop) / this.scale + j * n4;
                this.cellRect.set(n5, n6, n5 + n3, n6 + n4);
                if (this.colorSampler != null) {
                    int resolve = this.colorSampler.resolve(this.cellRect.centerX(), this.cellRect.centerY());
                    this.cellPaint.setColor(resolve);
                    canvas.drawRect(this.cellRect, this.cellPaint);
                }
            }
        }
    }
    public final boolean onTouchMove(final MotionEvent motionEvent) {
        boolean b = true;
        if (this.dragMode == 1) {
            // The opposite edge moves by the same amount in the other direction, so the rect
            // resizes about its centre. With the down at 760 and bottom at 1162, moving to 700
            // gives top 700 and bottom 1222. Offsets are measured from the down point, not from
            // the previous event.
            final int n = (int)(this.anchor + (this.lastTouchX - motionEvent.getY()));
            // A change that would leave the rect 100 px or less tall is ignored.
            if (n - motionEvent.getY() > 100.0f) {
                this.cropRect.top = (int)motionEvent.getY();
                this.cropRect.bottom = n;
            }
        }
        else if (this.dragMode == 2) {
            final int n2 = (int)(this.anchor + (this.lastTouchX - motionEvent.getY()));
            if (motionEvent.getY() - n2 > 100.0f) {
                this.cropRect.bottom = (int)motionEvent.getY();
                this.cropRect.top = n2;
            }
        }
        else if (this.dragMode == 3) {
            final int n3 = (int)(this.anchor + (this.lastTouchX - motionEvent.getX()));
            if (n3 - motionEvent.getX() > 100.0f) {
                this.cropRect.left = (int)motionEvent.getX();
                this.cropRect.right = n3;
            }
        }
        else if (this.dragMode == 4) {
            final int n4 = (int)(this.anchor + (this.lastTouchX - motionEvent.getX()));
            if (motionEvent.getX() - n4 > 100.0f) {
                this.cropRect.right = (int)motionEvent.getX();
                this.cropRect.left = n4;
            }
        }
        else {
            // With no active drag nothing changes, and false tells the view not to redraw.
            if (this.dragMode != 0) {
                return false;
            }
            // Each axis is checked on its own. A move that would push the rect past the image on
            // one axis holds that axis still while the other still moves.
            final int n5 = (int)(motionEvent.getX() - this.lastTouchX + this.cropRect.left);
            final boolean b2 = false;
            float n6;
            if (n5 < this.imageLeft) {
                n6 = 1;
            }
            else if (n5 + this.cropRect.width() > this.imageRight()) {
                n6 = 1;
            }
            else {
                n6 = 0;
            }
            float n7;
            if (n6 == 0) {
                n7 = motionEvent.getX() - this.lastTouchX;
            }
            else {
                n7 = 0.0f;
            }
            final int n8 = (int)(motionEvent.getY() - this.anchor + this.cropRect.top);
            boolean b3 = b2;
            if (n8 < this.imageTop) {
                b3 = true;
            }
            else if (n8 + this.cropRect.height() > this.imageBottom()) {
                b3 = true;
            }
            float n9;
            if (!b3) {
                n9 = motionEvent.getY() - this.anchor;
            }
            else {
                n9 = 0.0f;
            }
            this.cropRect.offset(n7, n9);
            // Whole-rect moves are incremental, so the reference point follows the finger.
            this.lastTouchX = motionEvent.getX();
            this.anchor = motionEvent.getY();
        }
        // Edge drags are clamped to the image afterwards, so a centred resize becomes lopsided
        // once one edge hits the border.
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
            return b;
        }
        return b;
    }
}
