/*
 * Plain record of a folder: id, creation and modification times, name, and a link to its parent
 * folder object.
 */
package com.zalrorio.documentscanner.model.entities;

public class Folder {
    /**
     * Sentinel id for the root folder. It is also the default id of a new Folder, so an id that
     * was never set reads as the root.
     */
    public static final long ROOT_FOLDER_ID = -1;
    private long mId = ROOT_FOLDER_ID;
    private long mCreated;
    private long mModified;
    private String mName = "";
    /**
     * Null until setParentFolder is called.
     */
    private Folder parentFolder;

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public long getCreated() {
        return mCreated;
    }

    public void setCreated(long mCreated) {
        this.mCreated = mCreated;
    }

    public long getModified() {
        return mModified;
    }

    public void setModified(long mModified) {
        this.mModified = mModified;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public Folder getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(Folder parentFolder) {
        this.parentFolder = parentFolder;
    }
}
