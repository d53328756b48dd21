package com.xiao.crop.hit;

/**
 * Returns an int for a point given as float coordinates. Implementations define what the value
 * means.
 */
public interface PointResolver {
    int resolve(final float x, final float y);
}
