/*
 * Gives a crop view a bitmap with four corner points, ordered top-left, top-right, bottom-right,
 * bottom-left, then refreshed corners or previews, or a load failure.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.graphics.Bitmap;
import android.graphics.Point;

public interface BatchPageRegionAdjustmentCallBack {
    void onReady(Bitmap bitmap, Point topLeftCrop, Point topRightCrop, Point bottomRightCrop, Point bottomLeftCrop);
    void onRefreshCropPoint(Point topLeftCrop, Point topRightCrop, Point bottomRightCrop, Point bottomLeftCrop);
    void onRefreshPreview(Bitmap previewBmp, Point topLeftCrop, Point topRightCrop, Point bottomRightCrop, Point bottomLeftCrop);
    void onLoadDataFailed();
}
