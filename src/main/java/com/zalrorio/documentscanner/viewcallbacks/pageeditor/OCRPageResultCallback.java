/*
 * Delivers a page preview image with its recognised text, or reports a load failure.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.graphics.Bitmap;

public interface OCRPageResultCallback {
    void onReady(Bitmap imagePreview, String content);
    void onLoadFailed();
}
