/*
 * Signals whether page data for reordering loaded or failed. PageItem pairs a Page with a preview
 * bitmap.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.graphics.Bitmap;

import com.zalrorio.documentscanner.model.entities.Page;

public interface ReorderPageViewCallback {

    void onDataLoaded();

    void onDataLoadFailed();


    /**
     * The preview stays null until setPreview is called; the page is fixed at construction.
     */
    class PageItem {
        private Page mPage;
        private Bitmap mPreview;

        public PageItem(Page page) {
            mPage = page;
        }

        public Bitmap getPreview() {
            return mPreview;
        }

        public void setPreview(Bitmap mPreview) {
            this.mPreview = mPreview;
        }

        public Page getPage() {
            return mPage;
        }
    }
}
