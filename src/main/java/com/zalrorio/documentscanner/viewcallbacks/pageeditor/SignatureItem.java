package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

/**
 * A saved signature image, by its file path, with its selection state. It starts unselected.
 */
public class SignatureItem {
    private final String mPath;
    private boolean mSelected;

    public SignatureItem(String path) {
        this.mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }
}
