/*
 * Declares how a document capture tab reports to its view: a refreshed thumbnail with a page
 * count, a newly taken page, mode changes, and the picture aspect it needs.
 */
package com.zalrorio.documentscanner.viewcallbacks.document;

import android.graphics.Bitmap;

import com.zalrorio.documentscanner.presenters.document.DocsTabHandlerPresenter;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;

public interface DocsTabHandlerViewCallback {
    void updateThumbnail(Bitmap thumbnail, int pageCount);

    void onNewDocumentTaken(PictureTaken pictureTaken);

    void onModeChanged(DocsTabHandlerPresenter.Mode mode);

    float getPictureAspect();
}
