/*
 * Declares refresh and validation callbacks for the document screen, inherits the PDF export
 * events, and nests an interface that reports copy or move progress for pages.
 */
package com.zalrorio.documentscanner.viewcallbacks.document;

import com.zalrorio.documentscanner.model.core.PdfExporter;

public interface DocumentViewCallback extends PdfExporter.PdfExportCallback {
    void onRefresh();

    void onValidateData();

    interface PageCopyCallback {

        void onPagesCopyPrepare(boolean isMoving, int size);

        void onPagesCopying(boolean isMoving, int progress);

        void onPagesCopySuccess(boolean isMoving);

        void onPagesCopyFailed(boolean isMoving);

    }
}
