/*
 * Pairs consecutive pictures into books for a batch book preview and saves them. load splits the
 * pictures into books of two, and getTotalPages counts books, so the base class navigation and
 * deleteCurrentPage work per book. save waits until every picture is saved, then either creates a
 * document or adds pages to an existing one, as DocCreatorCurrentState selects.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.content.Context;

import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.core.PendingObjectManager;
import com.zalrorio.documentscanner.model.db.tables.TagTable;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchBooksPreviewerCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;

import java.util.ArrayList;
import java.util.List;

public class BatchBookPreviewerPresenter extends AbsBatchPagesPreviewerPresenter {

  private final DocumentManager mDocumentManager;
  private List<BatchBooksPreviewerCallback.Book> mBookList = new ArrayList<>();
  private BatchBooksPreviewerCallback mBatchBooksPreviewerCallback;

  public BatchBookPreviewerPresenter(Context context, BatchBooksPreviewerCallback previewerCallback) {
    super(context);

    this.mBatchBooksPreviewerCallback = previewerCallback;
    this.mDocumentManager = new DocumentManager(mContext);
  }

  public void editPage(int index, BatchBooksPreviewerCallback.Book book) {

  }

  private void waitingForSavingOriginalImage() {
    for (PictureTaken pictureTaken : mDocPictures) {
      PendingObjectManager.waitingForSaving(pictureTaken.getId());
    }
  }

  /**
   * Returns false when the creator state is neither insert type or when building the page list
   * yields null.
   */
  public boolean save() {
    waitingForSavingOriginalImage();

    TagTable.DefaultTag parentTag = TagTable.DefaultTag.DOCUMENT;
    if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_DOC) {
      return DocBuilder.get().createDoc(mDocPictures, mDocumentName, parentTag, DocCreatorCurrentState.getCurrentFolderId());
    } else if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_PAGE) {
      List<Page> newPages = DocBuilder.get().buildPageList(mDocPictures);
      if (null != newPages) {
        return mDocumentManager.addPages(newPages, DocCreatorCurrentState.getDocId());
      }
    }

    return false;
  }

  /**
   * Removes the current book and its two pages; the book after it, or the new last book, becomes
   * the current one.
   */
  @Override
  public void deleteCurrentPage() {
    // Removes both pictures of the book from the picture list as well; e.g. with three books at
    // index 2, two remain and min(2, 1) selects 1.
    BatchBooksPreviewerCallback.Book book = mBookList.get(getCurrentPageIndex());
    mDocPictures.remove(book.getLeftPage());
    mDocPictures.remove(book.getRightPage());
    mBookList.remove(book);
    selectPageIndex(Math.min(getCurrentPageIndex(), getTotalPages() - 1));
  }

  @Override
  public void load(ArrayList<PictureTaken> pictures, String docName) {
    // An odd count cannot be paired, so the view is told of the failure and no state changes.
    if (pictures.size() % 2 != 0) {
      mBatchBooksPreviewerCallback.onLoadDataFailed();
      return;
    }

    super.load(pictures, docName);

    mBookList.clear();
    // Pictures 0 and 1 form the first book, 2 and 3 the second, and so on.
    for (int i = 0; i < pictures.size(); i += 2) {
      mBookList.add(new BatchBooksPreviewerCallback.Book(pictures.get(i), pictures.get(i + 1)));
    }

    mBatchBooksPreviewerCallback.onReady(mBookList);
  }

  @Override
  public int getTotalPages() {
    return mBookList.size();
  }
}
