package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Every method gives the corners in the same clockwise order: top-left, top-right, bottom-right,
 * bottom-left. Exactly one of onRefreshPreview or onLoadDataFailed follows a load.
 */
public interface SinglePageRegionAdjustmentCallback {
    /**
     * Called when data is loaded successfully.
     *
     * @param bmp         - original image or preview image to crop
     * @param topLeft     - coordinate of top left position
     * @param topRight    - coordinate of top right position
     * @param bottomRight - coordinate of bottom right position
     * @param bottomLeft  - coordinate of bottom left position
     */
    void onRefreshPreview(Bitmap bmp, Point topLeft, Point topRight, Point bottomRight, Point bottomLeft);

    /**
     * Called when point of crop area is moved
     *
     * @param topLeft     - coordinate of top left position
     * @param topRight    - coordinate of top right position
     * @param bottomRight - coordinate of bottom right position
     * @param bottomLeft  - coordinate of bottom left position
     */
    void onRefreshCropPoint(Point topLeft, Point topRight, Point bottomRight, Point bottomLeft);

    /**
     * Called when failed to load original image or preview image to show in screen
     */
    void onLoadDataFailed();
}
