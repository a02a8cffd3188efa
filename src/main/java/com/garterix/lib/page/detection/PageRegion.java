/*
 * Four page corners kept in top-left, top-right, bottom-right, bottom-left order, the order every
 * constructor, mul and toString use. mul scales each corner through PagePoint.mul and returns a
 * new region, leaving this one unchanged.
 */
package com.garterix.lib.page.detection;

import java.util.List;

public class PageRegion {
    private PagePoint mTopLeft;
    private PagePoint mTopRight;
    private PagePoint mBottomRight;
    private PagePoint mBottomLeft;

    /**
     * Reads indices 0 to 3 as top-left, top-right, bottom-right and bottom-left; extra points are
     * ignored and fewer than four throw.
     */
    public PageRegion(List<PagePoint> pagePoints) {
        this.mTopLeft = pagePoints.get(0);
        this.mTopRight = pagePoints.get(1);
        this.mBottomRight =  pagePoints.get(2);
        this.mBottomLeft = pagePoints.get(3);
    }

    public PageRegion(PagePoint topLeft, PagePoint topRight, PagePoint bottomRight, PagePoint bottomLeft) {
        this.mTopLeft = topLeft;
        this.mTopRight = topRight;
        this.mBottomRight = bottomRight;
        this.mBottomLeft = bottomLeft;
    }

    public PageRegion mul(float scale) {
        return new PageRegion(mTopLeft.mul(scale), mTopRight.mul(scale), mBottomRight.mul(scale), mBottomLeft.mul(scale));
    }

    public PagePoint getTopLeft() {
        return mTopLeft;
    }

    public PagePoint getTopRight() {
        return mTopRight;
    }

    public PagePoint getBottomRight() {
        return mBottomRight;
    }

    public PagePoint getBottomLeft() {
        return mBottomLeft;
    }

    /**
     * The new region shares the same PagePoint objects with this one rather than copying them.
     */
    public PageRegion copy() {
        return new PageRegion(getTopLeft(), getTopRight(), getBottomRight(), getBottomLeft());
    }

    @Override
    public String toString() {
        return String.format("[%s, %s, %s, %s]", mTopLeft, mTopRight, mBottomRight, mBottomLeft);
    }
}
