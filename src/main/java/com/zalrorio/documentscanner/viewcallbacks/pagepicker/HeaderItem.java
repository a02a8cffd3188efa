package com.zalrorio.documentscanner.viewcallbacks.pagepicker;

/**
 * The day header above a group of images: its label and the number of images under it. Equality
 * is identity, so each header is its own map key.
 */
public class HeaderItem extends Item {
    private String mName;
    private int mCount;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    /**
     * Header items are always headers.
     */
    @Override
    public boolean isHeader() {
        return true;
    }
}
