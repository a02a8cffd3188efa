/*
 * Holds one captured page: three image paths, an edited and a detected four-corner region, ids,
 * original size and OCR text, and passes them between Android components as a Parcelable. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them: three
 * strings, the string list, id, width, height, doc id, page id, then eight ints per region as x,y
 * pairs in top-left, top-right, bottom-right, bottom-left order. Both regions must be set before
 * writeToParcel, since it reads their corners directly. copy and copyTo pass the same region and
 * list objects rather than duplicating them.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.garterix.lib.page.detection.PagePoint;
import com.garterix.lib.page.detection.PageRegion;

import java.util.ArrayList;

public class PictureTaken implements Parcelable {
    public static final Creator<PictureTaken> CREATOR = new Creator<PictureTaken>() {
        @Override
        public PictureTaken createFromParcel(Parcel in) {
            return new PictureTaken(in);
        }

        @Override
        public PictureTaken[] newArray(int size) {
            return new PictureTaken[size];
        }
    };
    private String mPreviewImagePath;
    private String mOriginalImagePath;
    private PageRegion mPageRegion;
    private String mCroppedImagePath;
    private PageRegion mDetectedPageRegion;
    /**
     * Stays -1 until setDocId is called; likewise for mId and mPageId below.
     */
    private long mDocId = -1l;
    private long mId = -1l;
    private int mOriginalWidth;
    private int mOriginalHeight;
    /**
     * Starts as an empty list because the Parcel constructor fills this same object in place with
     * readStringList.
     */
    private ArrayList<String> mOcrTextList = new ArrayList<>();
    private long mPageId = -1l;

    public PictureTaken() {
    }

    protected PictureTaken(Parcel in) {
        // This read order mirrors writeToParcel; changing one without the other shifts every later
        // value.
        mOriginalImagePath = in.readString();
        mPreviewImagePath = in.readString();
        mCroppedImagePath = in.readString();

        // readStringList adds into the existing list instead of replacing it, so this relies on
        // the field initialiser above.
        in.readStringList(mOcrTextList);
        mId = in.readLong();
        mOriginalWidth = in.readInt();
        mOriginalHeight = in.readInt();
        mDocId = in.readLong();
        mPageId = in.readLong();
        // Java evaluates constructor arguments left to right, so the eight reads consume x then y
        // for each corner in the same order they were written.
        mPageRegion = new PageRegion(new PagePoint(in.readInt(), in.readInt()), new PagePoint(in.readInt(), in.readInt()), new PagePoint(in.readInt(), in.readInt()), new PagePoint(in.readInt(), in.readInt()));
        // The detected region follows the edited region in the parcel, matching the second block
        // of writes.
        mDetectedPageRegion = new PageRegion(new PagePoint(in.readInt(), in.readInt()), new PagePoint(in.readInt(), in.readInt()), new PagePoint(in.readInt(), in.readInt()), new PagePoint(in.readInt(), in.readInt()));
    }

    public String getOriginalImagePath() {
        return mOriginalImagePath;
    }

    public void setOriginalImagePath(String originalImagePath) {
        this.mOriginalImagePath = originalImagePath;
    }

    public String getPreviewImagePath() {
        return mPreviewImagePath;
    }

    public void setPreviewImagePath(String previewImagePath) {
        this.mPreviewImagePath = previewImagePath;
    }

    public String getCroppedImagePath() {
        return mCroppedImagePath;
    }

    public void setCroppedImagePath(String croppedImagePath) {
        this.mCroppedImagePath = croppedImagePath;
    }

    public PageRegion getPageRegion() {
        return mPageRegion;
    }

    public void setPageRegion(PageRegion pageRegion) {
        this.mPageRegion = pageRegion;
    }

    /**
     * Converts four Android points into PagePoints; all four must be non-null.
     */
    public void setPageRegion(Point topLeft, Point topRight, Point bottomRight, Point bottomLeft) {
        mPageRegion = new PageRegion(new PagePoint(topLeft.x, topLeft.y), new PagePoint(topRight.x, topRight.y), new PagePoint(bottomRight.x, bottomRight.y), new PagePoint(bottomLeft.x, bottomLeft.y));
    }

    @Override
    public int describeContents() {
        // Reports no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mOriginalImagePath);
        dest.writeString(mPreviewImagePath);
        dest.writeString(mCroppedImagePath);
        dest.writeStringList(mOcrTextList);
        // Corners are taken from mPageRegion here, but the write calls below set the parcel
        // layout, so the ids and sizes still come before the coordinates.
        PagePoint topLeft = mPageRegion.getTopLeft(), topRight = mPageRegion.getTopRight(), bottomRight = mPageRegion.getBottomRight(), bottomLeft = mPageRegion.getBottomLeft();

        dest.writeLong(mId);
        dest.writeInt(mOriginalWidth);
        dest.writeInt(mOriginalHeight);
        dest.writeLong(mDocId);
        dest.writeLong(mPageId);

        dest.writeInt(topLeft.getX());
        dest.writeInt(topLeft.getY());
        dest.writeInt(topRight.getX());
        dest.writeInt(topRight.getY());
        dest.writeInt(bottomRight.getX());
        dest.writeInt(bottomRight.getY());
        dest.writeInt(bottomLeft.getX());
        dest.writeInt(bottomLeft.getY());

        // Reuses the same locals for the detected region so its eight ints are written after the
        // edited region's.
        topLeft = mDetectedPageRegion.getTopLeft();
        topRight = mDetectedPageRegion.getTopRight();
        bottomRight = mDetectedPageRegion.getBottomRight();
        bottomLeft = mDetectedPageRegion.getBottomLeft();

        dest.writeInt(topLeft.getX());
        dest.writeInt(topLeft.getY());
        dest.writeInt(topRight.getX());
        dest.writeInt(topRight.getY());
        dest.writeInt(bottomRight.getX());
        dest.writeInt(bottomRight.getY());
        dest.writeInt(bottomLeft.getX());
        dest.writeInt(bottomLeft.getY());
    }

    /**
     * Returns a new object holding the same PageRegion and list references, so changing the
     * returned OCR list also changes this object's list.
     */
    public PictureTaken copy() {
        PictureTaken result = new PictureTaken();
        result.setPageRegion(this.getPageRegion());
        result.setDetectedPageRegion(this.getDetectedPageRegion());
        result.setPreviewImagePath(this.getPreviewImagePath());
        result.setOriginalImagePath(this.getOriginalImagePath());
        result.setCroppedImagePath(this.getCroppedImagePath());
        result.setPageId(this.getPageId());
        result.setDocId(this.getDocId());
        result.setId(this.getId());
        result.setOriginalHeight(this.getOriginalHeight());
        result.setOriginalWidth(this.getOriginalWidth());
        result.setOcrTextList(this.getOcrTextList());
        return result;
    }

    /**
     * Overwrites every field of the target, ids included, with references shared from this object.
     */
    public void copyTo(PictureTaken pictureTaken) {
        pictureTaken.setPageRegion(this.getPageRegion());
        pictureTaken.setPreviewImagePath(this.getPreviewImagePath());
        pictureTaken.setOriginalImagePath(this.getOriginalImagePath());
        pictureTaken.setCroppedImagePath(this.getCroppedImagePath());
        pictureTaken.setDetectedPageRegion(this.getDetectedPageRegion());
        pictureTaken.setPageId(this.getPageId());
        pictureTaken.setDocId(this.getDocId());
        pictureTaken.setId(this.getId());
        pictureTaken.setOriginalHeight(this.getOriginalHeight());
        pictureTaken.setOriginalWidth(this.getOriginalWidth());
        pictureTaken.setOcrTextList(this.getOcrTextList());
    }

    public long getDocId() {
        return mDocId;
    }

    public void setDocId(long docId) {
        this.mDocId = docId;
    }

    public long getPageId() {
        return mPageId;
    }

    public void setPageId(long pageId) {
        this.mPageId = pageId;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public int getOriginalWidth() {
        return mOriginalWidth;
    }

    public void setOriginalWidth(int originalWidth) {
        this.mOriginalWidth = originalWidth;
    }

    public int getOriginalHeight() {
        return mOriginalHeight;
    }

    public void setOriginalHeight(int originalHeight) {
        this.mOriginalHeight = originalHeight;
    }

    public PageRegion getDetectedPageRegion() {
        return mDetectedPageRegion;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getOcrTextList() {
        return mOcrTextList;
    }

    public void setOcrTextList(ArrayList<String> ocrTextList) {
        this.mOcrTextList = ocrTextList;
    }

    public void setDetectedPageRegion(PageRegion detectedPageRegion) {
        this.mDetectedPageRegion = detectedPageRegion;
    }
}
