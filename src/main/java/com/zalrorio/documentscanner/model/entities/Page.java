/*
 * In-memory record of one scanned page: owning document id, name, note, image file paths, detected
 * page region, four optional overlay images, position and a list of recognized text strings. Four
 * states are derived instead of stored. Signed, highlighted and text-marked mean the matching
 * overlay is non-null, and anti-counterfeited means the watermark text is non-empty. copy builds a
 * new page and copyTo overwrites an existing one. Both duplicate each overlay deeply but share the
 * region and the text list with the source.
 */
package com.zalrorio.documentscanner.model.entities;

import com.garterix.lib.page.detection.PageRegion;

import java.util.ArrayList;

public class Page {
    /**
     * Both ids start at -1 until set.
     */
    private long mId = -1;
    private long mDocId = -1;
    private String mName = "";
    private String mNote = "";
    private String mMixedImagePath = "";
    private String mOriginalImagePath = "";
    private String mThumbnailMixedImagePath = "";
    /**
     * An empty string means no watermark. isAntiCounterfeited calls isEmpty on it, so setting it
     * to null makes that method throw.
     */
    private String mWatermarkText = "";
    private PageRegion mDetectedRegion;
    /**
     * Null means the page has no such overlay, and the is-methods below test exactly that.
     */
    private FloatingImage mSignatureImage;
    private FloatingImage mCroppedImage;
    private FloatingImage mHighlightImage;
    private FloatingImage mTextMarkImage;
    private int mPosition;
    /**
     * Starts empty rather than null.
     */
    private ArrayList<String> mOrcTextList = new ArrayList<>();

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String mNote) {
        this.mNote = mNote;
    }

    public boolean isSigned() {
        return mSignatureImage != null;
    }

    public boolean isHighLighted() {
        return mHighlightImage != null;
    }

    public String getThumbnailMixedImagePath() {
        return mThumbnailMixedImagePath;
    }

    public void setThumbnailMixedImagePath(String mThumbnailMixedImagePath) {
        this.mThumbnailMixedImagePath = mThumbnailMixedImagePath;
    }

    public boolean isAntiCounterfeited() {
        return !mWatermarkText.isEmpty();
    }

    public long getDocId() {
        return mDocId;
    }

    public void setDocId(long docId) {
        mDocId = docId;
    }

    public String getOriginalImagePath() {
        return mOriginalImagePath;
    }

    public void setOriginalImagePath(String mOriginalImagePath) {
        this.mOriginalImagePath = mOriginalImagePath;
    }

    public PageRegion getDetectedRegion() {
        return mDetectedRegion;
    }

    public void setDetectedRegion(PageRegion detectedRegion) {
        this.mDetectedRegion = detectedRegion;
    }

    public String getMixedImagePath() {
        return mMixedImagePath;
    }

    public void setMixedImagePath(String mixedImagePath) {
        this.mMixedImagePath = mixedImagePath;
    }

    public FloatingImage getSignatureImage() {
        return mSignatureImage;
    }

    public void setSignatureImage(FloatingImage signatureImage) {
        this.mSignatureImage = signatureImage;
    }

    public boolean isTextMarked() {
        return mTextMarkImage != null;
    }

    public String getWatermarkText() {
        return mWatermarkText;
    }

    public void setWatermarkText(String watermarkText) {
        this.mWatermarkText = watermarkText;
    }

    public FloatingImage getCroppedImage() {
        return mCroppedImage;
    }

    public void setCroppedImage(FloatingImage croppedImage) {
        this.mCroppedImage = croppedImage;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    public ArrayList<String> getOrcTextList() {
        return mOrcTextList;
    }

    public void setOrcTextList(ArrayList<String> mOrcTextList) {
        this.mOrcTextList = mOrcTextList;
    }

    public FloatingImage getHighlightImage() {
        return mHighlightImage;
    }

    public void setHighlightImage(FloatingImage highlightImage) {
        this.mHighlightImage = highlightImage;
    }

    public FloatingImage getTextMarkImage() {
        return mTextMarkImage;
    }

    public void setTextMarkImage(FloatingImage textMarkImage) {
        this.mTextMarkImage = textMarkImage;
    }

    /**
     * Strings and numbers are copied as they are. The PageRegion and the text list are the same
     * objects as this page's. Each non-null overlay gets its own FloatingImage copy, so editing
     * corners on the copy leaves the original alone. Null overlays stay null on the new page.
     */
    public Page copy() {
        Page page = new Page();
        page.setId(this.getId());
        page.setName(this.getName());
        page.setNote(this.getNote());
        page.setDocId(this.getDocId());
        page.setOriginalImagePath(this.getOriginalImagePath());
        page.setDetectedRegion(this.getDetectedRegion());
        page.setPosition(this.getPosition());
        page.setMixedImagePath(this.getMixedImagePath());
        page.setWatermarkText(this.getWatermarkText());
        page.setThumbnailMixedImagePath(this.getThumbnailMixedImagePath());
        // Shared list: adding a string to the copy's list also adds it to this page's.
        page.setOrcTextList(this.getOrcTextList());
        // FloatingImage.copy reads all four corners, so any non-null overlay must have them set.
        if (this.mCroppedImage != null) page.setCroppedImage(this.mCroppedImage.copy());
        if (this.mSignatureImage != null) page.setSignatureImage(this.mSignatureImage.copy());
        if (this.mHighlightImage != null) page.setHighlightImage(this.mHighlightImage.copy());
        if (this.mTextMarkImage != null) page.setTextMarkImage(this.mTextMarkImage.copy());

        return page;
    }

    /**
     * Writes into an existing page instead of building one, and shares the region and text list
     * the same way copy does. Each null overlay here is written as null there. Without the else
     * branches, a target that once had a signature would keep it after copying from an unsigned
     * page.
     */
    public void copyTo(Page page) {
        page.setId(this.getId());
        page.setName(this.getName());
        page.setNote(this.getNote());
        page.setDocId(this.getDocId());
        page.setOrcTextList(this.getOrcTextList());
        page.setOriginalImagePath(this.getOriginalImagePath());
        page.setMixedImagePath(this.getMixedImagePath());
        page.setThumbnailMixedImagePath(this.getThumbnailMixedImagePath());
        page.setWatermarkText(this.getWatermarkText());
        page.setDetectedRegion(this.getDetectedRegion());
        page.setPosition(this.getPosition());
        if (this.mCroppedImage != null) page.setCroppedImage(this.mCroppedImage.copy());
        else page.setCroppedImage(null);
        if (this.mSignatureImage != null) page.setSignatureImage(this.mSignatureImage.copy());
        else page.setSignatureImage(null);
        if (this.mHighlightImage != null) page.setHighlightImage(this.mHighlightImage.copy());
        else page.setHighlightImage(null);
        if (this.mTextMarkImage != null) page.setTextMarkImage(this.mTextMarkImage.copy());
        else page.setTextMarkImage(null);
    }
}
