package com.zalrorio.documentscanner.viewcallbacks.document;

import android.graphics.Bitmap;

public interface BookTabHandlerViewCallback {
    /**
     * pageCount is the number of pages captured so far.
     */
    void updateThumbnail(Bitmap thumbnail, int pageCount);

    void onProcessingBook();

    void onTakePictureFailed();

    void onProcessBookDone();

    float getPictureAspect();

}
