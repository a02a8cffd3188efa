/*
 * Holds two ids: its own, which starts at -1, and a document id, which starts at 0.
 */
package com.zalrorio.documentscanner.model.entities;

public class LockedDocument {

    private long mId = -1;
    private long mDocId;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getDocId() {
        return mDocId;
    }

    public void setDocId(long docId) {
        mDocId = docId;
    }
}
