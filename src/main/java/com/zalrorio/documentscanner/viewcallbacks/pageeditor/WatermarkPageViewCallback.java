/*
 * Reports success or failure of loading a bitmap and, separately, of saving.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.graphics.Bitmap;

public interface WatermarkPageViewCallback {
    void onLoaded(Bitmap bmp);

    void onLoadFailed();

    void onSaveDone();

    void onSaveFailed();
}
