/*
 * Reports a new preview with its crop region, a moved crop region alone, or a load failure.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.graphics.Bitmap;
import android.graphics.Point;

public interface SignatureRegionAdjustmentViewCallback {
    void onRefreshPreview(Bitmap bmp, CropRegion bestRegion);

    void onRefreshCropPoint(CropRegion bestRegion);

    void onLoadDataFailed();

    /**
     * Mutable holder for four corners; each starts null.
     */
    class CropRegion {
        public Point topLeft, topRight, bottomRight, bottomLeft;
    }
}
