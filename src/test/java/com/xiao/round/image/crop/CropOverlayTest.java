/*
 * Checks CropOverlay's touch handling without a view, using an identity matrix so that view and
 * image coordinates coincide. Pressing on an edge resizes the rectangle symmetrically about its
 * centre, refuses heights of 100 px or less and clamps to the image. Pressing inside moves the
 * rectangle, and each axis is accepted or refused on its own.
 */
package com.xiao.round.image.crop;

import static com.xiao.round.image.crop.TestPhotos.cropRect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A 400 x 300 image shown at scale 1 from (0, 0): the rectangle starts at 100,75 - 300,225. */
@RunWith(RobolectricTestRunner.class)
public class CropOverlayTest {
    private final CropOverlay overlay = new CropOverlay(RuntimeEnvironment.getApplication(), 400, 300, new Matrix());

    /**
     * Down then one move, then resetDrag, so each drag starts with no edge or move mode left over
     * from the last; returns what onTouchMove reported.
     */
    private boolean drag(float x0, float y0, float x1, float y1) {
        overlay.onTouchDown(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        boolean moved = overlay.onTouchMove(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
        overlay.resetDrag();
        return moved;
    }

    @Test
    public void edgeDragsResizeAboutCentreWithinLimits() throws Exception {
        // Pulling the bottom edge down 20 px also moves the top up 20 px (75 to 55), keeping the
        // centre at y 150.
        drag(200, 225, 200, 245);
        assertEquals(new RectF(100, 55, 300, 245), cropRect(overlay));
        // Top edge pulled down until the height would be 100 px or less: ignored.
        drag(200, 55, 200, 110);
        assertEquals(new RectF(100, 55, 300, 245), cropRect(overlay));
        // Left edge pulled past the image: both sides are clamped to it.
        drag(100, 150, -50, 150);
        assertEquals(new RectF(0, 55, 400, 245), cropRect(overlay));
    }

    @Test
    public void movesStayInsideImagePerAxis() throws Exception {
        // The x step of 150 would take the right side to 450, past the 400 px image, so x is left
        // unchanged rather than clamped; the y step of 10 fits and is applied.
        drag(200, 150, 350, 160);
        assertEquals(new RectF(100, 85, 300, 235), cropRect(overlay));
        // Here x moves by -10 (to 90) while y, which would reach 385, is dropped.
        drag(200, 150, 190, 300);
        assertEquals(new RectF(90, 85, 290, 235), cropRect(overlay));
        // (10, 10) lies outside the rectangle and on no edge, so nothing moves and the move
        // reports false.
        assertFalse(drag(10, 10, 60, 60));
        assertEquals(new RectF(90, 85, 290, 235), cropRect(overlay));
    }
}
