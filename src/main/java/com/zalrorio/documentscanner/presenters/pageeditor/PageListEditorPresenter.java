/*
 * Keeps an in-memory list of a document's pages and a 1-based cursor into it, and applies page
 * edits for a page editor view. A load call rebuilds the list from storage and places the cursor,
 * then posts the result to the view on the main thread. Navigation, deletion and edits after that
 * all work through the cursor and getCurrentPage. The boolean edit methods return true only when
 * the document manager's updatePage succeeds. Recognition results reach the view straight from the
 * recognizer's listener rather than through the handler.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.android.tapi.cam.textrecognizer.TextBlock;
import com.android.tapi.cam.textrecognizer.TextRecognizer;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.FloatingImage;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PageItem;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PageListEditorViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;

import java.util.ArrayList;
import java.util.List;

public class PageListEditorPresenter {
    public PageListEditorViewCallback mViewCallback;
    public DocumentManager mDocumentManager;
    // 1-based index of the current page
    private int mCurrentPageIndex = 1;
    /**
     * Load and edit results are posted through this handler, so those view callbacks run on the
     * main thread whatever thread calls load or editCurrentPage.
     */
    private Handler mMainThread = new Handler(Looper.getMainLooper());
    private TextRecognizer mTextRecognizer;
    /**
     * Rebuilt by each load; the cursor reads it at position mCurrentPageIndex - 1.
     */
    public List<PageItem> mPageItems = new ArrayList<>();
    /**
     * Null until setTypeRecognize is called; recognize passes it to the recognizer builder as it
     * is.
     */
    private TextRecognizer.Type typeRecognize;

    public PageListEditorPresenter(Context context, PageListEditorViewCallback viewCallback) {
        mViewCallback = viewCallback;
        mDocumentManager = new DocumentManager(context);
    }

    /**
     * Selects the item whose id equals pageId; if no item matches, the cursor keeps its previous
     * value.
     */
    public void load(final long docId, final long pageId) {
        if (loadPages(docId)) {
            for (int index = 0; index < mPageItems.size(); index++) {
                if (mPageItems.get(index).getId() == pageId) {
                    // Converts the 0-based list position to the 1-based cursor, e.g. a match at
                    // position 2 gives page 3.
                    mCurrentPageIndex = index + 1;
                    break;
                }
            }
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mViewCallback.onPagesLoaded(mPageItems);
                }
            });
        } else {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mViewCallback.onLoadPagesFailed();
                }
            });
        }
    }

    /**
     * pageIndex is 0-based and becomes the cursor only if it falls inside the loaded list:
     * pageIndex 2 with 5 pages selects page 3, while pageIndex 7 leaves the cursor as it was.
     */
    public void load(final long docId, final int pageIndex) {
        if (loadPages(docId)) {
            int currentPageIndex = pageIndex + 1;
            if (currentPageIndex >= 1 && currentPageIndex <= getTotalPages()) {
                mCurrentPageIndex = currentPageIndex;
            }
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mViewCallback.onPagesLoaded(mPageItems);
                }
            });
        } else {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mViewCallback.onLoadPagesFailed();
                }
            });
        }
    }

    public void load(final long docId) {
        // The literal 0 is an int, so this resolves to the pageIndex overload and opens the first
        // page, not to the page-id overload with an id of 0.
        load(docId, 0);
    }

    /**
     * Clears the temporary folder first, which also removes previews that editCurrentPage saved
     * there. It then rebuilds the list in position order. It stops with false at the first page
     * whose mixed image path is empty, leaving the earlier items in the list. A document with no
     * pages yields an empty list and true.
     */
    private boolean loadPages(long docId) {
        LocalStorageManager.get().clearTmpFolder();
        mPageItems.clear();
        List<Page> pages = mDocumentManager.findAndSortPagesByPosition(docId);
        for (Page page : pages) {
            mPageItems.add(new PageItem(page));
        }
        for (PageItem pageItem : mPageItems) {
            String preview = getPreviewImage(pageItem);
            if (preview.isEmpty()) {
                return false;
            }
            pageItem.setPreviewImagePath(preview);
        }
        return true;
    }

    /**
     * Takes a Page, so PageItem values pass in directly; the preview shown is the page's mixed
     * image path.
     */
    private String getPreviewImage(Page pageItem) {
        return pageItem.getMixedImagePath();
    }

    /**
     * Storage is deleted first; the list and cursor change only if that succeeds. The view gets
     * the index the page had before removal. The cursor keeps that index, now the following page,
     * clamped to the total: removing page 3 of 3 leaves index 2, and removing the only page leaves 0.
     */
    public void deleteCurrentPage() {
        if (mDocumentManager.deletePage(getCurrentPage())) {
            int pageIndex = getCurrentPageIndex();
            // The item is removed before clamping, so getTotalPages already counts the smaller
            // list.
            mPageItems.remove(pageIndex - 1);
            mCurrentPageIndex = Math.min(pageIndex, getTotalPages());
            mViewCallback.onPageDeleted(pageIndex);
        }
    }

    /**
     * Out-of-range indexes, including 0, are ignored and the cursor stays where it was.
     */
    public void selectPageIndex(int pageIndex) {
        if (pageIndex >= 1 && pageIndex <= getTotalPages()) {
            mCurrentPageIndex = pageIndex;
        }
    }

    /**
     * Moving past the last page clamps to the total; on an empty list that sets the cursor to 0.
     */
    public void nextPage() {
        mCurrentPageIndex++;
        if (mCurrentPageIndex > getTotalPages()) {
            mCurrentPageIndex = getTotalPages();
        }
    }

    /**
     * Never goes below 1, even when the list is empty.
     */
    public void prevPage() {
        mCurrentPageIndex--;
        if (mCurrentPageIndex < 1) {
            mCurrentPageIndex = 1;
        }
    }

    /**
     * The note is set on a copy and stored; the listed item changes only after the store succeeds,
     * so on failure it keeps its old note.
     */
    public boolean editNoteName(PageItem pageItem, String newNote) {
        Page page = pageItem.copy();
        page.setNote(newNote);
        if (mDocumentManager.updatePage(page)) {
            pageItem.setNote(newNote);
            return true;
        } else {
            return false;
        }
    }

    public boolean deleteSignature() {
        PageItem page = getCurrentPage();
        // Short-circuit order matters: an unsigned page returns false without calling PageBuilder,
        // and updatePage runs only if the removal succeeded.
        if (page.isSigned() && PageBuilder.get().removeSignature(page) && mDocumentManager.updatePage(page)) {
            // Refreshes the preview path from the page's mixed image path once the change has been
            // stored.
            page.setPreviewImagePath(getPreviewImage(page));
            return true;
        } else {
            return false;
        }
    }

    public boolean deleteAntiCounterfeit() {
        PageItem page = getCurrentPage();
        // Same guard, remove and store chain as deleteSignature, keyed on the anti-counterfeit
        // flag and using removeWatermark.
        if (page.isAntiCounterfeited() && PageBuilder.get().removeWatermark(page) && mDocumentManager.updatePage(page)) {
            getCurrentPage().setPreviewImagePath(getPreviewImage(page));
            return true;
        } else {
            return false;
        }
    }

    public boolean deleteTextMark() {
        PageItem page = getCurrentPage();
        // Same chain again, keyed on the text-mark flag and using removeTextMark.
        if (page.isTextMarked() && PageBuilder.get().removeTextMark(page) && mDocumentManager.updatePage(page)) {
            getCurrentPage().setPreviewImagePath(getPreviewImage(page));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces any existing watermark: a page that has one gets it removed first, and a failed
     * removal returns false before anything is added. A page without one goes straight to
     * addWaterMark.
     */
    public boolean editWatermark(String text) {
        PageItem page = getCurrentPage();
        if (page.isAntiCounterfeited()) {
            if (!PageBuilder.get().removeWatermark(page)) {
                return false;
            }
        }
        if (PageBuilder.get().addWaterMark(page, text)) {
            if (mDocumentManager.updatePage(page)) {
                // The preview path is updated only after both adding the watermark and storing the
                // page succeed.
                getCurrentPage().setPreviewImagePath(getPreviewImage(page));
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors editNoteName: the new name is stored on a copy first, and the listed item is renamed
     * only on success.
     */
    public boolean editPageName(PageItem pageItem, String newName) {
        Page page = pageItem.copy();
        page.setName(newName);
        if (!mDocumentManager.updatePage(page)) {
            return false;
        } else {
            pageItem.setName(newName);
            return true;
        }
    }

    /**
     * Prepares a PictureTaken for re-cropping the current page and posts it to the view. An
     * unreadable original image, or a preview that could not be saved, posts onLoadPagesFailed
     * instead.
     */
    public void editCurrentPage() {
        final PageItem pageItem = getCurrentPage();
        FloatingImage croppedImage = pageItem.getCroppedImage();
        Bitmap bitmap = LocalStorageManager.get().readImage(pageItem.getOriginalImagePath());
        if (bitmap == null) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mViewCallback.onLoadPagesFailed();
                }
            });
        } else {
            Bitmap previewImage = PageBuilder.get().buildPreviewImage(bitmap);
            // The preview goes to the TMP folder, which the next loadPages clears; an empty
            // returned path means the save failed.
            String previewImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.TMP, previewImage);
            if (previewImagePath.isEmpty()) {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mViewCallback.onLoadPagesFailed();
                    }
                });
                return;
            }
            final PictureTaken pictureTaken = new PictureTaken();
            // Corners are passed as top-left, top-right, bottom-right and bottom-left, taken from
            // the page's stored crop.
            pictureTaken.setPageRegion(croppedImage.getTopLeft(), croppedImage.getTopRight(), croppedImage.getBottomRight(), croppedImage.getBottomLeft());
            pictureTaken.setDetectedPageRegion(pageItem.getDetectedRegion());
            pictureTaken.setOriginalImagePath(pageItem.getOriginalImagePath());
            pictureTaken.setPreviewImagePath(previewImagePath);
            pictureTaken.setCroppedImagePath(pageItem.getCroppedImage().getImagePath());
            pictureTaken.setDocId(pageItem.getDocId());
            pictureTaken.setPageId(pageItem.getId());
            // Dimensions come from the decoded original bitmap, not from the preview built from
            // it.
            pictureTaken.setOriginalHeight(bitmap.getHeight());
            pictureTaken.setOriginalWidth(bitmap.getWidth());
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mViewCallback.onPageEdited(pictureTaken);
                }
            });
        }

    }

    public int getTotalPages() {
        return mPageItems.size();
    }

    /**
     * With an empty list and a cursor of 0, this reports true.
     */
    public boolean isLastPage() {
        return mCurrentPageIndex == getTotalPages();
    }

    public boolean isFirstPage() {
        return mCurrentPageIndex == 1;
    }

    /**
     * Converts the 1-based cursor back to a list position; a cursor of 0 asks for position -1,
     * which ArrayList rejects with an IndexOutOfBoundsException.
     */
    public PageItem getCurrentPage() {
        return mPageItems.get(getCurrentPageIndex() - 1);
    }

    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    /**
     * The result of updatePage is not passed back to the caller.
     */
    public void updateCurrentPage() {
        mDocumentManager.updatePage(getCurrentPage());
    }

    /**
     * Copies the stored values into the existing item instead of replacing it, so any reference to
     * the item sees the fresh data. A page missing from the store leaves the item unchanged.
     */
    public void refreshCurrentPage() {
        PageItem currentPage = getCurrentPage();
        if (currentPage != null) {
            Page freshPage = mDocumentManager.getPage(currentPage.getId());
            if (freshPage != null) {
                currentPage.copy(freshPage);
            }
        }
    }

    public TextRecognizer.Type getTypeRecognize() {
        return typeRecognize;
    }

    public void setTypeRecognize(TextRecognizer.Type typeRecognize) {
        this.typeRecognize = typeRecognize;
    }

    /**
     * Builds a new recognizer on every call from the current type and the selected languages, then
     * runs it on the current page's cropped image.
     */
    public void recognize() {
        if (getCurrentPage() != null) {
            mTextRecognizer = new TextRecognizer.Builder(typeRecognize).setLanguageList(PreferencesHelper.get().getSelectedLanguages()).build();
            Bitmap bitmap = LocalStorageManager.get().readImage(getCurrentPage().getCroppedImage().getImagePath());
            if (bitmap != null) {
                mTextRecognizer.process(bitmap, new TextRecognizer.OnRecognitionListener() {
                    @Override
                    public void onSuccess(List<TextBlock> blocks) {
                        ArrayList<String> list = new ArrayList<>();
                        for (TextBlock block : blocks) {
                            list.add(block.getText());
                        }

                        // The current page is looked up again when the result arrives, so the text
                        // is stored on whichever page the cursor points to at that moment.
                        PageItem page = getCurrentPage();
                        page.setOrcTextList(list);
                        if (mDocumentManager.updatePage(page)) {
                            mViewCallback.onRecognizeSuccess(list);
                        } else {
                            // The recognized list stays on the in-memory item even when storing it
                            // fails.
                            mViewCallback.onRecognizeFailure(new Exception("save to database failed"));
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        mViewCallback.onRecognizeFailure(e);
                    }
                });
            } else {
                mViewCallback.onRecognizeFailure(new Exception("bitmap null"));
            }
        }
    }
}
