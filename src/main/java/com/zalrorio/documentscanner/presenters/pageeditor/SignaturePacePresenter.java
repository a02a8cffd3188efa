/*
 * Loads one page as a PageItem and places a drawn signature on a page, storing the result.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.FloatingImage;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PageItem;

public class SignaturePacePresenter {
    private final DocumentManager mDocumentManager;
    private PageItem mPageItem;

    public SignaturePacePresenter(Context context) {
        mDocumentManager = new DocumentManager(context);
    }

    /**
     * An unknown id returns false and leaves any previously loaded item in place.
     */
    public boolean load(long pageId){
        Page page = mDocumentManager.getPage(pageId);
        if(page == null){
            return false;
        }
        mPageItem = new PageItem(page);
        return true;
    }

    public PageItem getPageItem() {
        return mPageItem;
    }

    /**
     * Saves the signature bitmap as a PNG in the signature folder and points the page's existing
     * signature image at that file before PageBuilder adds it. The page is stored only if that
     * step succeeds. It works on the page passed in, which need not be the one load read.
     */
    public boolean signAndUpdatePage(PageItem page, Bitmap signatureBitmap) {
        FloatingImage signatureImage = page.getSignatureImage();
        String imagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SIGNATURE, signatureBitmap,
                new LocalStorageManager.Config(Bitmap.CompressFormat.PNG, false));
        signatureImage.setImagePath(imagePath);
        if(PageBuilder.get().addSignature(page, signatureImage)){
            return mDocumentManager.updatePage(page);
        }else {
            return false;
        }
    }
}
