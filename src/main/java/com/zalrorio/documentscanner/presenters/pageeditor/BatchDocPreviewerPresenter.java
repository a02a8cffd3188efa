/*
 * Holds a batch of captured pictures for preview, lets the view overwrite one page's data, and
 * saves the batch either as a new document or as pages added to an existing one. The inherited
 * load sets up mDocPictures, and then the view is told on the main thread. Before building
 * anything, save waits on every page's pending image save. Its branch is chosen from
 * DocCreatorCurrentState.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.core.PendingObjectManager;
import com.zalrorio.documentscanner.model.db.tables.TagTable;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchPagePreviewerCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.garterix.lib.page.detection.PagePoint;

import java.util.ArrayList;
import java.util.List;

public class BatchDocPreviewerPresenter extends AbsBatchPagesPreviewerPresenter {
    public BatchPagePreviewerCallback mViewerCallback;
    private final DocumentManager mDocumentManager;
    /**
     * Bound to the main looper, so view callbacks run on the UI thread whichever thread calls
     * load.
     */
    private Handler mMainThread = new Handler(Looper.getMainLooper());

    public BatchDocPreviewerPresenter(Context context, BatchPagePreviewerCallback viewerCallback) {
        super(context);
        mViewerCallback = viewerCallback;
        mDocumentManager = new DocumentManager(mContext);
    }

    @Override
    public void load(ArrayList<PictureTaken> camPages, String docName) {
        super.load(camPages, docName);

        if (mViewerCallback != null) {
            // Runs after super.load returns, on the main thread, and hands the view the page list
            // as it then stands.
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mViewerCallback.onReady(mDocPictures);
                }
            });
        }
    }

    public void editPage(int pageIndex, PictureTaken page) {
        // Indices outside 0 to total minus one are ignored; with 3 pages only 0, 1 and 2 can be
        // edited.
        if (pageIndex < 0 || pageIndex > getTotalPages() - 1) {
            return;
        }

        PictureTaken curPage = mDocPictures.get(pageIndex);
        // The new data goes into the existing list entry rather than replacing it, so mDocPictures
        // keeps holding the same entry object.
        page.copyTo(curPage);
    }

    private void waitingForSavingOriginalImage() {
        for (PictureTaken page : mDocPictures) {
            PendingObjectManager.waitingForSaving(page.getId());
        }
    }

    public boolean save() {
        // Each page's pending save is waited on first, so building starts only after those saves.
        waitingForSavingOriginalImage();

        TagTable.DefaultTag tag;
        // ID_CARD maps to the ID card tag; DOC and every other type fall back to the document tag.
        switch (mViewerCallback.getType()) {
            case ID_CARD:
                tag = TagTable.DefaultTag.ID_CARD;
                break;
            case DOC:
            default:
                tag = TagTable.DefaultTag.DOCUMENT;
                break;
        }

        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_DOC) {
            return DocBuilder.get().createDoc(mDocPictures, mDocumentName, tag, DocCreatorCurrentState.getCurrentFolderId());
        }

        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_PAGE) {
            // A null page list, or any state other than the two insert types, makes save return
            // false.
            List<Page> pages = DocBuilder.get().buildPageList(mDocPictures);
            if (pages != null)
                return mDocumentManager.addPages(pages, DocCreatorCurrentState.getDocId());
        }

        return false;
    }

    public PictureTaken getCurrentPage() {
        return mDocPictures.get(getCurrentPageIndex());
    }

    private PagePoint convert(Point point) {
        return new PagePoint(point.x, point.y);
    }
}
