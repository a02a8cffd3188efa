/*
 * Reads and edits the PDF settings of a single document. load looks up the document by id and
 * caches it. The getters return fixed defaults when no document is loaded or it has no settings.
 * The setters change the cached settings and persist the whole document through
 * DocumentManager.updateDocument, returning its result.
 */
package com.zalrorio.documentscanner.presenters.document;

import android.content.Context;

import com.zalrorio.documentscanner.model.PDFSettings;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.entities.Document;

import java.util.List;

public class PdfSettingPresenter {
    private final DocumentManager mDocumentManager;
    private Context mContext;
    private Document mDocument;

    public PdfSettingPresenter(Context context) {
        mContext = context;
        mDocumentManager = new DocumentManager(context);
    }

    /**
     * Returns true only when both the document and its settings exist; the document is cached even
     * when its settings are missing.
     */
    public boolean load(long documentId) {
        mDocument = mDocumentManager.findDocument(documentId);
        return (mDocument != null && mDocument.getPDFSettings() != null);
    }

    /**
     * No document gives false, while a document without settings gives true.
     */
    public boolean isPdfPasswordNotSet() {
        if(mDocument == null)
            return false;

        if(mDocument.getPDFSettings() == null)
            return true;

        return mDocument.getPDFSettings().isPdfPasswordNotSet();
    }

    /**
     * Same defaults as isPdfPasswordNotSet: false with no document, true when settings are
     * missing.
     */
    public boolean isEnablePdfPageMargin() {
        if(mDocument == null)
            return false;

        if(mDocument.getPDFSettings() == null)
            return true;

        return mDocument.getPDFSettings().isEnablePageMargin();
    }

    /**
     * Falls back to AUTO when nothing is loaded or there are no settings.
     */
    public PDFSettings.PageOrientation getPdfPageOrientation() {
        if(mDocument != null && mDocument.getPDFSettings() != null)
            return mDocument.getPDFSettings().getPageOrientation();

        return PDFSettings.PageOrientation.AUTO;
    }

    /**
     * Only the document is checked for null here, unlike enablePdfPageMargin, which also checks
     * the settings.
     */
    public boolean savePdfPassword(String password) {
        if(mDocument == null)
            return false;

        mDocument.getPDFSettings().setPassword(password);
        return mDocumentManager.updateDocument(mDocument);
    }

    public boolean clearPdfPassword() {
        if(mDocument == null)
            return false;

        mDocument.getPDFSettings().setPassword("");
        return mDocumentManager.updateDocument(mDocument);
    }

    public boolean enablePdfPageMargin(boolean enable) {
        if(mDocument == null || mDocument.getPDFSettings() == null)
            return false;

        mDocument.getPDFSettings().setEnablePageMargin(enable);
        return mDocumentManager.updateDocument(mDocument);
    }

    /**
     * Returns the first size flagged as selected, or null when none is flagged or nothing is
     * loaded.
     */
    public PDFSettings.PageSize getPdfSizeSelected() {
        if(mDocument == null || mDocument.getPDFSettings() == null)
            return null;

        List<PDFSettings.PageSize> pageSizeList = mDocument.getPDFSettings().getPageSizeList();

        for(PDFSettings.PageSize pageSize : pageSizeList) {
            if(pageSize.isSelected())
                return pageSize;
        }

        return null;
    }

    public boolean savePdfPageOrientation(PDFSettings.PageOrientation pageOrientation) {
        if(mDocument == null)
            return false;

        mDocument.getPDFSettings().setPageOrientation(pageOrientation);
        return mDocumentManager.updateDocument(mDocument);
    }
}
