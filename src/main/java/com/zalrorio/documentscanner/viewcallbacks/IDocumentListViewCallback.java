/*
 * Declares the callbacks a document list view receives: zipping the selected files, refreshing,
 * validating data, and progress events for copying or moving documents.
 */
package com.zalrorio.documentscanner.viewcallbacks;

import java.io.File;
import java.util.List;

public interface IDocumentListViewCallback {
    void onZipSelectedDocumentList(List<File> fileList);

    void onRefresh();

    void onValidateData();

    interface DocumentCopyCallback {

        void onDocsCopyPrepare(boolean isMoving, int size);

        void onDocsCopying(boolean isMoving, int progress);

        void onDocsCopySuccess(boolean isMoving);

        void onDocsCopyFailed(boolean isMoving);

    }
}
