/*
 * Serializable record of an image folder: its name, a thumbnail path that defaults to an empty
 * string, a count and a selection flag. Equality and hashing depend only on the name, so folders
 * with the same name count as one in sets and maps even when their counts or selection differ.
 */
package com.zalrorio.documentscanner.viewcallbacks.pagepicker;

import java.io.Serializable;

public class Folder implements Serializable {
    private String mFolderName;
    private String mThumbnailPath = "";
    private int mCount;
    private boolean selected;

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.mThumbnailPath = thumbnailPath;
    }

    public String getFolderName() {
        return mFolderName;
    }

    public void setFolderName(String name) {
        this.mFolderName = name;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int hashCode() {
        // Adds the constant 527 to the name's hash; the name must be non-null.
        return this.mFolderName.hashCode() + 17 * 31;
    }

    @Override
    public boolean equals(Object obj) {
        // A non-Folder argument falls through to identity comparison, which is false; a Folder
        // argument needs its own name set, or this call throws.
        if (obj instanceof Folder)
            return ((Folder) obj).getFolderName().equals(this.getFolderName());
        else
            return super.equals(obj);
    }
}
