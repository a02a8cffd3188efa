package com.zalrorio.documentscanner.viewcallbacks.document;

import android.graphics.Bitmap;

public interface BookTabHandlerViewCallback {
    /**
     * id identifies which thumbnail the given bitmap belongs to.
     */
    void updateThumbnail(Bitmap thumbnail, int id);

    void onProcessingBook();

    void onTakePictureFailed();

    void onProcessBookDone();

    float getPictureAspect();

}
