/*
 * Loads a document and scaled thumbnail previews of its pages for a reorder screen, then writes
 * the new order and the document name back. load fills mDocument and the page item list and posts
 * success or failure on the main thread. save and editDocumentName rely on that earlier load. The
 * item list keeps the loaded order, and save sends that order together with the caller's index
 * changes to the document manager.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.ReorderPageViewCallback;

import java.util.ArrayList;
import java.util.List;

public class ReorderPagesPresenter {
    private DocumentManager mDocumentManager;
    private Document mDocument;
    private List<ReorderPageViewCallback.PageItem> mPageItemList = new ArrayList<>();
    /**
     * Thumbnails wider than this many pixels are scaled down to this width.
     */
    private static final float MAX_WIDTH_OF_THUMBNAIL = 320f;
    private Handler mMainThread = new Handler(Looper.getMainLooper());
    public ReorderPageViewCallback mReorderPageViewCallback;
    private long mDocId;

    public ReorderPagesPresenter(Context context, ReorderPageViewCallback viewCallback, long docId) {
        mDocumentManager = new DocumentManager(context);
        mDocId = docId;
        mReorderPageViewCallback = viewCallback;
    }

    public void load() {
        if (loadPages()) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mReorderPageViewCallback.onDataLoaded();
                }
            });
        } else {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mReorderPageViewCallback.onDataLoadFailed();
                }
            });
        }
    }

    /**
     * Fails when the document is missing or any thumbnail cannot be read; in the second case the
     * list keeps the items added before the failure.
     */
    private boolean loadPages() {
        mDocument = mDocumentManager.findDocument(mDocId);
        if (mDocument == null) {
            return false;
        }
        List<Page> pageList = mDocumentManager.findAndSortPagesByPosition(mDocId);
        mPageItemList.clear();
        for (Page page : pageList) {
            ReorderPageViewCallback.PageItem pageItem = new ReorderPageViewCallback.PageItem(page);
            Bitmap preview = LocalStorageManager.get().readImage(page.getThumbnailMixedImagePath());
            if (preview == null) {
                return false;
            }
            if (MAX_WIDTH_OF_THUMBNAIL < preview.getWidth()) {
                // Scale factor for a 320-pixel width, e.g. a 1280-pixel thumbnail gives 0.25;
                // narrower thumbnails are kept as read.
                float rate = MAX_WIDTH_OF_THUMBNAIL / preview.getWidth();
                preview = ImageEditor.resize(preview, rate);
            }
            pageItem.setPreview(preview);
            mPageItemList.add(pageItem);
        }
        return true;
    }

    /**
     * mPageItemList is only rebuilt by loadPages, so these pages are in loaded position order;
     * indexChanges carries the new arrangement.
     */
    public void save(List<Integer> indexChanges) {
        ArrayList<Page> pageList = new ArrayList<>();
        for (ReorderPageViewCallback.PageItem pageItem: mPageItemList){
            pageList.add(pageItem.getPage());
        }
        mDocumentManager.reorderPages(pageList, indexChanges);
    }

    public boolean editDocumentName(String newName) {
        // Renaming goes through a copy, so mDocument keeps its old name if the store fails; a
        // prior successful load is needed, since mDocument is null before it.
        Document newDocument = mDocument.copy();
        newDocument.setName(newName);
        if (!mDocumentManager.updateDocument(newDocument)) {
            return false;
        } else {
            mDocument.setName(newName);
            return true;
        }
    }

    public List<ReorderPageViewCallback.PageItem> getPageItemList() {
        // Returns a new list holding the same items, so callers can reorder it without changing
        // the presenter's own order.
        ArrayList<ReorderPageViewCallback.PageItem> pageItemList = new ArrayList<>();
        pageItemList.addAll(mPageItemList);
        return pageItemList;
    }

    public Document getDocument() {
        return mDocument;
    }
}
