/*
 * Finds the document that a recognized page belongs to, so its name can be shown, and copies text
 * to the clipboard through Utils. The constructor does the lookup once, and getDocName falls back
 * to a fixed string when it found nothing.
 */
package com.zalrorio.documentscanner.presenters;

import android.content.Context;

import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.RecognizeViewCallBack;

public class RecognizeResultPresenter {
    public static final String LABEL_TEXT_COPY="LABEL_TEXT_COPY";
    private Document mDocument;
    private RecognizeViewCallBack recognizeViewCallBack;
    private final DocumentManager documentManager;

    /**
     * The id passed in is used as a page id: getPage resolves it, and the document is then found
     * through the page's doc id. If no page exists, mDocument stays null.
     */
    public RecognizeResultPresenter(Context context,long docId,RecognizeViewCallBack recognizeViewCallBack){
        this.recognizeViewCallBack=recognizeViewCallBack;
        documentManager=new DocumentManager(context);
        Page page=documentManager.getPage(docId);
        if(page!=null){
            mDocument=documentManager.findDocument(page.getDocId());
        }
    }

    public void copyToPasteBoard(Context context,String text){
        // The clipboard label is passed as an empty string.
        Utils.copyText(context,"",text);
    }

    public String getDocName(){
        if(mDocument!=null){
            return mDocument.getName();
        }
        // Returned when the constructor found no page, or when findDocument returned null.
        return "doc_name_empty";
    }
}
