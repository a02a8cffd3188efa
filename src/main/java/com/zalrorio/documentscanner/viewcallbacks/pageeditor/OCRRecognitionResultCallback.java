/*
 * Delivers a list of OCR results, each a Parcelable that holds an id, a preview image path and
 * text blocks. Equality depends on the id alone, and copyTo gives the target its own copy of the
 * text block list.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public interface OCRRecognitionResultCallback {
    void onReady(List<OCRResult> results);

    class OCRResult implements Parcelable {
        /**
         * A new result starts with an empty path and an empty list, so its getters return non-null
         * values until null is set.
         */
        private String mImagePreviewPath = "";
        private ArrayList<String> mTextBlocks = new ArrayList<>();
        private int mId;

        public OCRResult() {

        }

        /**
         * Reads the id, the path and then the text blocks, matching the order in writeToParcel;
         * changing one order without the other misreads the parcel.
         */
        protected OCRResult(Parcel in) {
            mId = in.readInt();
            mImagePreviewPath = in.readString();
            mTextBlocks = in.createStringArrayList();
        }

        public static final Creator<OCRResult> CREATOR = new Creator<OCRResult>() {
            @Override
            public OCRResult createFromParcel(Parcel in) {
                return new OCRResult(in);
            }

            @Override
            public OCRResult[] newArray(int size) {
                return new OCRResult[size];
            }
        };

        public String getImagePreviewPath() {
            return mImagePreviewPath;
        }

        public void setImagePreviewPath(String imagePreviewPath) {
            this.mImagePreviewPath = imagePreviewPath;
        }

        public ArrayList<String> getTextBlocks() {
            return mTextBlocks;
        }

        public void setTextBlocks(ArrayList<String> textBlocks) {
            this.mTextBlocks = textBlocks;
        }

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            this.mId = id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mId);
            dest.writeString(mImagePreviewPath);
            dest.writeStringList(mTextBlocks);
        }

        /**
         * Fills an existing instance. The text list is a new ArrayList, so adding or removing
         * blocks on either list leaves the other unchanged, while the String elements are shared.
         */
        public void copyTo(OCRResult newItem) {
            newItem.setId(getId());
            newItem.setImagePreviewPath(getImagePreviewPath());
            ArrayList<String> data = new ArrayList<>();
            data.addAll(getTextBlocks());
            newItem.setTextBlocks(data);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof OCRResult) {
                OCRResult item = (OCRResult) o;
                // Results with the same id are equal even when their text or path differ: id 3
                // with blocks [a] equals id 3 with blocks [b].
                return item.mId == getId();

            }
            // Identity was already ruled out above, so any object that is not an OCRResult
            // compares unequal.
            return super.equals(o);
        }
    }

}
