/*
 * Loads a saved page for bold-text editing and saves the edited bitmap back as the page's
 * highlight image. If a mixed image can be built, load fetches the page and posts that image, with
 * any existing highlight bitmap, to the view on the main thread. save relies on load having set
 * mPage.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BoldTextViewCallback;

public class BoldTextPresenter {
    public BoldTextViewCallback mBoldTextViewCallback;
    private final DocumentManager mDocumentManager;
    private Page mPage;
    private Handler mMainThread = new Handler(Looper.getMainLooper());


    public BoldTextPresenter(Context context, BoldTextViewCallback viewCallback) {
        mDocumentManager = new DocumentManager(context);
        mBoldTextViewCallback = viewCallback;
    }

    public void load(long pageId) {
        mPage = mDocumentManager.getPage(pageId);
        // An unknown page id leaves the view without any callback.
        if (mPage == null)
            return;

        final Bitmap mixImageButNotHighlight = PageBuilder.get().getMixImageButNotHighlight(mPage);
        // A page that is not highlighted passes an empty path here, and whatever readImage returns
        // is handed on as the second bitmap.
        final Bitmap firstTimeGotAutoBitmap = LocalStorageManager.get().readImage(mPage.isHighLighted() ? mPage.getHighlightImage().getImagePath() : "");
        if (mixImageButNotHighlight != null) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mBoldTextViewCallback.onLoaded(mixImageButNotHighlight, firstTimeGotAutoBitmap);
                }
            });
        }
    }

    public boolean save(Bitmap bitmap) {
        boolean success = PageBuilder.get().buildHighlightImage(mPage, bitmap);
        // The page record is updated only when the highlight image was built.
        return success && mDocumentManager.updatePage(mPage);
    }
}
