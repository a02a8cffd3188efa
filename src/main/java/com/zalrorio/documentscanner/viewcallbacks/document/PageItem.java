package com.zalrorio.documentscanner.viewcallbacks.document;

import com.zalrorio.documentscanner.model.entities.Page;

/**
 * A page of the open document as one row of the page list, with its selection state. It starts
 * unselected.
 */
public class PageItem {
    private final Page mPage;
    private boolean mSelected;

    public PageItem(Page page) {
        this.mPage = page;
    }

    public Page getPage() {
        return mPage;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }
}
