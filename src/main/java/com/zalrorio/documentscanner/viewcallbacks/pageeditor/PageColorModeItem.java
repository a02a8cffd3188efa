package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.graphics.Bitmap;

/**
 * One colour mode in the mode list: its thumbnail, its title and whether it is the chosen one.
 */
public class PageColorModeItem {
    private Bitmap mBitmap;
    private String mTitle;
    private boolean mSelected;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }
}
