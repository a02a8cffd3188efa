/*
 * Holds the pictures, document name and current page index for a batch preview screen. The index
 * moves with select, prev, next and delete and is clamped against getTotalPages(), which a
 * subclass may override to count something other than pictures.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.content.Context;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;

import java.util.ArrayList;

public abstract class AbsBatchPagesPreviewerPresenter {
  protected ArrayList<PictureTaken> mDocPictures = new ArrayList<>();
  protected String mDocumentName;
  private int mCurrentPageIndex = 0;
  protected Context mContext;

  public AbsBatchPagesPreviewerPresenter(Context context) {
    this.mContext = context;
  }

  public String getDocumentName() {
    return mDocumentName;
  }

  public void editDocName(String docName) {
    mDocumentName = docName;
  }

  public boolean isFirstPage() {
    return mCurrentPageIndex == 0;
  }

  public boolean isLastPage() {
    return mCurrentPageIndex == getTotalPages() - 1;
  }

  public int getCurrentPageIndex() {
    return mCurrentPageIndex;
  }

  public int getTotalPages() {
    return mDocPictures.size();
  }

  public void selectPageIndex(int index) {
    // Out-of-range indexes are ignored, leaving the current page as it was.
    if (index >= 0 && index <= getTotalPages() - 1) {
      mCurrentPageIndex = index;
    }
  }

  public void prevPage() {
    --mCurrentPageIndex;
    if (mCurrentPageIndex < 0) {
      mCurrentPageIndex = 0;
    }
  }

  public void nextPage() {
    ++mCurrentPageIndex;
    if (mCurrentPageIndex > getTotalPages() - 1) {
      mCurrentPageIndex = getTotalPages() - 1;
    }
  }

  /**
   * Removes the current page from the list; the page after it, or the new last page, becomes the
   * current one.
   */
  public void deleteCurrentPage() {
    mDocPictures.remove(getCurrentPageIndex());
    // E.g. deleting index 2 of three pages leaves two, so min(2, 1) selects 1; deleting the only
    // page gives -1, which selectPageIndex ignores, so the index stays 0.
    selectPageIndex(Math.min(getCurrentPageIndex(), getTotalPages() - 1));
  }

  public ArrayList<PictureTaken> getDocPictures() {
    return mDocPictures;
  }

  public void load(ArrayList<PictureTaken> pictures, String docName) {
    // Keeps the given list itself and leaves the current index unchanged; a null or empty name is
    // replaced by one built from the new_document string resource.
    mDocPictures = pictures;
    if (docName == null || docName.isEmpty()) {
      mDocumentName = Utils.createNewDocName(mContext.getResources().getString(R.string.new_document));
    } else {
      mDocumentName = docName;
    }
  }
}
