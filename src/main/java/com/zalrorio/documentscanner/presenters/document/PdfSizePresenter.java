/*
 * Keeps the editable list of page sizes from one document's PDF settings, wrapping each PageSize
 * in a view Item. load fills the list and hands it to the view. delete and addItem change the list
 * and then write the whole list back through save, which uses the document cached by load.
 */
package com.zalrorio.documentscanner.presenters.document;

import android.content.Context;

import com.zalrorio.documentscanner.model.PDFSettings;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.viewcallbacks.document.PdfSizeViewCallback;

import java.util.ArrayList;
import java.util.List;

public class PdfSizePresenter {
    private final DocumentManager mDocumentManager;
    private Context mContext;
    private PdfSizeViewCallback mPdfSizeViewCallback;
    private Document mDocument;
    private List<PdfSizeViewCallback.Item> mItemList = new ArrayList<>();

    public PdfSizePresenter(Context context, PdfSizeViewCallback callback) {
        mContext = context;
        mPdfSizeViewCallback = callback;
        mDocumentManager = new DocumentManager(context);
    }

    /**
     * The first item whose page size is flagged as selected, or null.
     */
    public PdfSizeViewCallback.Item getItemSelected() {
        for(PdfSizeViewCallback.Item item : mItemList) {
            if(item.pageSize.isSelected()) {
                return item;
            }
        }

        return null;
    }

    /**
     * The items wrap the very PageSize objects held by the settings, so selection flags set on
     * them are what save writes back.
     */
    public boolean load(long docId) {
        mDocument = mDocumentManager.findDocument(docId);
        if(mDocument == null || mDocument.getPDFSettings() == null)
            return false;

        mItemList.clear();
        List<PDFSettings.PageSize> pageSizeList = mDocument.getPDFSettings().getPageSizeList();

        for(PDFSettings.PageSize pageSize : pageSizeList) {
            PdfSizeViewCallback.Item item = new PdfSizeViewCallback.Item();
            item.pageSize = pageSize;
            mItemList.add(item);
        }

        mPdfSizeViewCallback.onPdfSizeListReady(mItemList);
        return true;
    }

    /**
     * Replaces the settings' size list with the items in their current order.
     */
    public boolean save() {
        ArrayList<PDFSettings.PageSize> pageSizeList = new ArrayList<>();

        for(PdfSizeViewCallback.Item item : mItemList) {
            pageSizeList.add(item.pageSize);
        }

        mDocument.getPDFSettings().setPageSizeList(pageSizeList);
        return mDocumentManager.updateDocument(mDocument);
    }

    /**
     * Matches by name. Deleting is refused, with an error sent to the view, when only one item is
     * left. If the deleted size was selected, the selection moves to whichever item is first
     * afterwards: deleting a selected A4 from [A4, Letter, Legal] selects Letter. An unknown name
     * changes nothing and saves nothing.
     */
    public void delete(PdfSizeViewCallback.Item deleteItem) {
        if(mItemList.size() > 1) {
            for(PdfSizeViewCallback.Item item : mItemList) {
                if(deleteItem.pageSize.getName().equals(item.pageSize.getName())) {
                    mItemList.remove(item);
                    if(deleteItem.pageSize.isSelected()) {
                        PdfSizeViewCallback.Item firstItem = getFirstItem();
                        if(firstItem != null)
                            firstItem.pageSize.setSelected(true);
                    }

                    save();
                    // Stops the loop right after the removal.
                    break;
                }
            }
        } else
            mPdfSizeViewCallback.onError(PdfSizeViewCallback.ErrorCode.DELETE_FAILED_CAUSE_SIZE_OF_PAGE_LIST_MUST_MORE_THAN_ONE);
    }

    public PdfSizeViewCallback.Item getFirstItem() {
        if(mItemList.size() > 0)
            return mItemList.get(0);

        return null;
    }

    /**
     * Rejects a name already in the list, using case-sensitive equals. Otherwise it appends an
     * unselected size at the end and persists it.
     */
    public boolean addItem(String itemName, float itemWidth, float itemHeight) {
        for(PdfSizeViewCallback.Item item : mItemList) {
            if(item.pageSize.getName() != null && item.pageSize.getName().equals(itemName)) { // check item name existed already
                mPdfSizeViewCallback.onError(PdfSizeViewCallback.ErrorCode.ITEM_NAME_EXISTED);
                return false;
            }
        }

        PdfSizeViewCallback.Item item = new PdfSizeViewCallback.Item();
        PDFSettings.PageSize pageSize = new PDFSettings.PageSize();
        pageSize.setName(itemName);
        pageSize.setHeight(itemHeight);
        pageSize.setWidth(itemWidth);
        item.pageSize = pageSize;
        mItemList.add(item);

        return save();
    }
}
