/*
 * Delivers a refreshed collage preview bitmap and reports whether saving succeeded.
 */
package com.zalrorio.documentscanner.viewcallbacks.document;

import android.graphics.Bitmap;

public interface PreviewCollageViewCallback {
    void onRefreshPreview(Bitmap previewBmp);
    void onSaveDone();
    void onSaveFailed();
}
