/*
 * Turns a Page into this subclass by calling the page's copyTo with this item, and adds a preview
 * image path for display.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import com.zalrorio.documentscanner.model.entities.Page;

public class PageItem extends Page {
    private String mPreviewImagePath;

    public PageItem(Page page){
       copy(page);
    }

    public String getPreviewImagePath() {
        return mPreviewImagePath;
    }

    public void setPreviewImagePath(String mPreviewImagePath) {
        this.mPreviewImagePath = mPreviewImagePath;
    }

    public void copy(Page page) {
        page.copyTo(this);
    }
}
