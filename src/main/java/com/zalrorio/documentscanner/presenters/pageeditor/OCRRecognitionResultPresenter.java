/*
 * Holds the OCR results of a multi-page scan and tracks which page is current. Edited results from
 * the single-page screen are merged back into this list by equality. The navigation methods keep
 * the index within 0 to size − 1. load must come before any page query, because those read the
 * list.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import com.zalrorio.documentscanner.viewcallbacks.pageeditor.OCRRecognitionResultCallback;

import java.util.ArrayList;

public class OCRRecognitionResultPresenter {
    private ArrayList<OCRRecognitionResultCallback.OCRResult> mOCRResults;
    private OCRRecognitionResultCallback mOCRRecognitionResultCallback;
    /**
     * load does not reset this index.
     */
    private int mCurrentPageIndex = 0;

    public OCRRecognitionResultPresenter(OCRRecognitionResultCallback callback) {
        this.mOCRRecognitionResultCallback = callback;
    }

    public void load(ArrayList<OCRRecognitionResultCallback.OCRResult> orcResultList) {
        this.mOCRResults = orcResultList;
        // The list is kept by reference, so later changes from update can be seen by anyone else
        // holding the same list.
        this.mOCRRecognitionResultCallback.onReady(orcResultList);
    }

    /**
     * Each element equal to orcResult, as OCRResult.equals decides, has the values of orcResult
     * copied into it. Nothing changes when no element matches.
     */
    public void update(OCRRecognitionResultCallback.OCRResult orcResult) {
        for (OCRRecognitionResultCallback.OCRResult ocrResult : this.mOCRResults) {
            if (!ocrResult.equals(orcResult)) continue;
            orcResult.copyTo(ocrResult);
        }
    }

    public ArrayList<OCRRecognitionResultCallback.OCRResult> getOCRResults() {
        return this.mOCRResults;
    }

    /**
     * An out-of-range index is ignored and the current index is kept.
     */
    public void selectPageIndex(int pageIndex) {
        if (pageIndex >= 0 && pageIndex < this.getTotalPages()) {
            this.mCurrentPageIndex = pageIndex;
        }
    }

    public void prevPage() {
        --this.mCurrentPageIndex;
        if (this.mCurrentPageIndex < 0) {
            this.mCurrentPageIndex = 0;
        }
    }

    /**
     * With 3 pages, moving next from index 2 stays at 2; with 0 pages the index is clamped to 0.
     */
    public void nextPage() {
        ++this.mCurrentPageIndex;
        if (this.mCurrentPageIndex >= this.getTotalPages()) {
            this.mCurrentPageIndex = Math.max(0, this.getTotalPages() - 1);
        }
    }

    /**
     * With no pages this compares 0 to -1 and returns false, while isFirstPage returns true.
     */
    public boolean isLastPage() {
        return this.mCurrentPageIndex == this.getTotalPages() - 1;
    }

    public boolean isFirstPage() {
        return this.mCurrentPageIndex == 0;
    }

    public int getCurrentPageIndex() {
        return this.mCurrentPageIndex;
    }

    public int getTotalPages() {
        return this.mOCRResults.size();
    }
}
