package com.zalrorio.documentscanner.ui.common.cropview;

/**
 * One corner of the crop quadrilateral, in bitmap pixels. cropPoint is the corner index:
 * 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
 */
public class CropPoint {
    public int cropPoint;
    public int x;
    public int y;

    public CropPoint(int cropPoint, int x, int y) {
        this.cropPoint = cropPoint;
        this.x = x;
        this.y = y;
    }
}
