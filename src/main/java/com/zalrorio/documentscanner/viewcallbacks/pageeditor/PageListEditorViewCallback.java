/*
 * Reports to an editor view the loaded pages, page edits, deletions by index, and the text from
 * recognition or its exception.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import java.util.ArrayList;
import java.util.List;

public interface PageListEditorViewCallback {
    void onPagesLoaded(List<PageItem> data);
    void onLoadPagesFailed();
    void onPageEdited(PictureTaken newPage);
    void onPageEditedFailed(PictureTaken pictureTaken);
    void onPageDeleted(int index);

    void onRecognizeSuccess(ArrayList<String> result);
    void onRecognizeFailure(Exception e);
}
