/*
 * Reports the list of PDF page sizes, or an error code, to its view. Each Item pairs a page size
 * with a flag that starts out editable.
 */
package com.zalrorio.documentscanner.viewcallbacks.document;

import com.zalrorio.documentscanner.model.PDFSettings;

import java.util.List;

public interface PdfSizeViewCallback {
    void onPdfSizeListReady(List<Item> items);
    void onError(ErrorCode errorCode);

    enum ErrorCode{
        ITEM_NAME_EXISTED,
        DELETE_FAILED_CAUSE_SIZE_OF_PAGE_LIST_MUST_MORE_THAN_ONE
    }

    class Item{
        public boolean mEditable = true;
        public PDFSettings.PageSize pageSize;
    }
}
