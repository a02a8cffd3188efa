/*
 * Describes an image placed over a page: its file path, four corner points, and the width and
 * height of its parent. copy gives a deep duplicate with fresh Point objects. equals compares
 * every field by value.
 */
package com.zalrorio.documentscanner.model.entities;

import android.graphics.Point;

public class FloatingImage {
    private String mImagePath = "";
    /**
     * The corners start null. copy and equals read all four directly, so each must be set before
     * either method is called.
     */
    private Point mTopLeft, mTopRight, mBottomLeft, mBottomRight;
    /**
     * Both start at 0 until set.
     */
    private int mParentWidth, mParentHeight;

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String mImagePath) {
        this.mImagePath = mImagePath;
    }

    public Point getTopLeft() {
        return mTopLeft;
    }

    public void setTopLeft(Point mTopLeft) {
        this.mTopLeft = mTopLeft;
    }

    public Point getTopRight() {
        return mTopRight;
    }

    public void setTopRight(Point mTopRight) {
        this.mTopRight = mTopRight;
    }

    public Point getBottomLeft() {
        return mBottomLeft;
    }

    public void setBottomLeft(Point mBottomLeft) {
        this.mBottomLeft = mBottomLeft;
    }

    public Point getBottomRight() {
        return mBottomRight;
    }

    public void setBottomRight(Point mBottomRight) {
        this.mBottomRight = mBottomRight;
    }

    public int getParentWidth() {
        return mParentWidth;
    }

    public void setParentWidth(int mParentWidth) {
        this.mParentWidth = mParentWidth;
    }

    public int getParentHeight() {
        return mParentHeight;
    }

    public void setParentHeight(int mParentHeight) {
        this.mParentHeight = mParentHeight;
    }

    public FloatingImage copy() {
        FloatingImage floatingImage = new FloatingImage();
        floatingImage.setImagePath(this.getImagePath());
        // Fresh Point objects, so moving a corner on the copy does not move the original's.
        floatingImage.setTopLeft(new Point(this.getTopLeft().x, this.getTopLeft().y));
        floatingImage.setTopRight(new Point(this.getTopRight().x, this.getTopRight().y));
        floatingImage.setBottomLeft(new Point(this.getBottomLeft().x, this.getBottomLeft().y));
        floatingImage.setBottomRight(new Point(this.getBottomRight().x, this.getBottomRight().y));
        floatingImage.setParentHeight(this.getParentHeight());
        floatingImage.setParentWidth(this.getParentWidth());
        return floatingImage;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FloatingImage) {
            FloatingImage floatingImage = (FloatingImage) obj;
            // Point equality compares x and y. For example, images with the same path and corners
            // but parent widths 1080 and 720 are not equal.
            return mImagePath.equals(floatingImage.getImagePath()) && mTopLeft.equals(floatingImage.getTopLeft()) && mTopRight.equals(floatingImage.getTopRight()) && mBottomLeft.equals(floatingImage.getBottomLeft()) && mBottomRight.equals(floatingImage.getBottomRight()) && mParentWidth == floatingImage.getParentWidth() && mParentHeight == floatingImage.getParentHeight();
        } else return super.equals(obj);
    }
}
