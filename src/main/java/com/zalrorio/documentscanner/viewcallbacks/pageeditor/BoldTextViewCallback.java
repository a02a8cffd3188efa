/*
 * Delivers an original bitmap together with its bold counterpart once loading finishes.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.graphics.Bitmap;

public interface BoldTextViewCallback {
    void onLoaded(Bitmap origin, Bitmap bold);
}
