/*
 * In-memory record of a scanned document: id, folder, timestamps, lock flag, name, tag ids, PDF
 * settings and preview path. The id starts at -1 and the tag list starts empty. addTagId keeps the
 * tag ids free of duplicates. copy makes a shallow duplicate.
 */
package com.zalrorio.documentscanner.model.entities;

import com.zalrorio.documentscanner.model.PDFSettings;

import java.util.ArrayList;
import java.util.List;

public class Document {
    private long mId = -1;
    private long mFolderId;
    private long mModified;
    private long mCreated;
    private boolean mLocked = false;
    private String mName = "";
    /**
     * Starts empty rather than null, so callers such as the tag table can read its size without a
     * null check.
     */
    private List<Long> mTagIdList = new ArrayList<>();
    private PDFSettings mPDFSettings = null;
    private String mPreviewPath = "";

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public long getModified() {
        return mModified;
    }

    public void setModified(long mModified) {
        this.mModified = mModified;
    }

    public long getCreated() {
        return mCreated;
    }

    public void setCreated(long mCreated) {
        this.mCreated = mCreated;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public List<Long> getTagIdList() {
        return mTagIdList;
    }

    public void setTagIdList(List<Long> mTagIdList) {
        this.mTagIdList = mTagIdList;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public void setFolderId(long mFolderId) {
        this.mFolderId = mFolderId;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void setLocked(boolean mLocked) {
        this.mLocked = mLocked;
    }

    /**
     * Skips ids already present, so adding 5 twice leaves a single 5. contains boxes tagId to Long
     * and compares by value.
     */
    public void addTagId(long tagId) {
        if (!mTagIdList.contains(tagId)) {
            mTagIdList.add(tagId);
        }
    }

    public void setPDFSettings(PDFSettings PDFSettings) {
        mPDFSettings = PDFSettings;
    }

    public String getPreviewPath() {
        return mPreviewPath;
    }

    public void setPreviewPath(String mPreviewPath) {
        this.mPreviewPath = mPreviewPath;
    }

    public PDFSettings getPDFSettings() {
        return mPDFSettings;
    }

    /**
     * A long cannot narrow to int, so this call binds to List.remove(Object) with a boxed Long. It
     * removes the entry equal to the id, not the element at that index: removing 2 from [5, 2]
     * leaves [5].
     */
    public void removeTagId(long tagId) {
        mTagIdList.remove(tagId);
    }

    /**
     * Shallow: the new document shares this one's tag id list and PDFSettings object. addTagId or
     * removeTagId on either document changes the other's tags too.
     */
    public Document copy() {
        Document document = new Document();
        document.setId(this.getId());
        document.setModified(this.getModified());
        document.setCreated(this.getCreated());
        document.setName(this.getName());
        document.setTagIdList(this.getTagIdList());
        document.setFolderId(this.getFolderId());
        document.setTagIdList(this.getTagIdList());
        document.setPDFSettings(this.getPDFSettings());
        document.setLocked(this.isLocked());
        document.setPreviewPath(this.getPreviewPath());
        return document;
    }
}
