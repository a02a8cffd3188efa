/*
 * Integer point used for page corners; mul returns a new point with each coordinate scaled and
 * truncated toward zero, so (101, 50).mul(0.5f) gives (50, 25).
 */
package com.garterix.lib.page.detection;

import android.graphics.Point;

public class PagePoint {
    int x;
    int y;

    public PagePoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public PagePoint(Point point) {
        this.x = (int) point.x;
        this.y = (int) point.y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public PagePoint mul(float scale) {
        return new PagePoint((int) (x * scale), (int) (y * scale));
    }

    @Override
    public String toString() {
        return String.format("(%s, %s)", x, y);
    }
}
