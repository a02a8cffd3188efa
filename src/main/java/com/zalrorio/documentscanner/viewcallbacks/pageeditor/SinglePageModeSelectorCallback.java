/*
 * Delivers refreshed preview bitmaps, a loading failure, or the color mode items with the original
 * bitmap.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.graphics.Bitmap;

import java.util.List;

public interface SinglePageModeSelectorCallback {
    void onRefreshPreview(Bitmap bitmap);

    void onLoadingFailed();

    void onReady(List<PageColorModeItem> mColorModeItemList, Bitmap mOriginalImageBM);
}
