/*
 * Pairs an image file path with an integer reference count, both plain fields with no checks.
 */
package com.zalrorio.documentscanner.model.entities;

public class ImageSource {

    private String mPath;
    private int mRefCount;

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public int getRefCount() {
        return mRefCount;
    }

    public void setRefCount(int refCount) {
        mRefCount = refCount;
    }
}
