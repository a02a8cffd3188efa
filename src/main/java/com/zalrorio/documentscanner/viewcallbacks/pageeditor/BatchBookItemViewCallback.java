/*
 * Gives one book item view its preview and three detection lines (left, middle, right), then any
 * refreshed lines or a load failure.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.graphics.Bitmap;

public interface BatchBookItemViewCallback {
    void onReady(Bitmap preview,
                 BatchBooksPreviewerCallback.Line leftDetection,
                 BatchBooksPreviewerCallback.Line middleDetection,
                 BatchBooksPreviewerCallback.Line rightDetection);

    void onRefreshLineSegments(BatchBooksPreviewerCallback.Line leftDetection,
                               BatchBooksPreviewerCallback.Line middleDetection,
                               BatchBooksPreviewerCallback.Line rightDetection);

    void onLoadDataFailed();
}
