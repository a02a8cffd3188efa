/*
 * Adds chooser helpers to the document list presenter: it picks either folders only or the full
 * document list, and counts the items marked selected in that list.
 */
package com.zalrorio.documentscanner.presenters.document;

import android.content.Context;

import com.zalrorio.documentscanner.viewcallbacks.IDocumentListViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.document.DocumentItem;

import java.util.List;

public class DocumentChoosePresenter extends DocumentListPresenter {


    public DocumentChoosePresenter(Context context, IDocumentListViewCallback viewCallback) {
        super(context, viewCallback);
    }

    public List<DocumentItem> getListDocumentForChoose(boolean isOnlyFolder) {
        return isOnlyFolder ? getListFolder() : getDocumentList();
    }

    /**
     * Fetches the list again and scans it on each call, so the count is never cached and an empty
     * list gives zero.
     */
    public int getSelectedCount(boolean isOnlyFolder) {
        int count = 0;
        List<DocumentItem> list = getListDocumentForChoose(isOnlyFolder);
        for (DocumentItem item : list) {
            if (item.isSelected()) {
                count++;
            }

        }
        return count;
    }
}
