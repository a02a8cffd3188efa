/*
 * Runs text recognition over a batch's pages one at a time and lets the view read or edit the
 * recognized text. recognizeOCR starts OCRHandler, which crops each page's preview image to its
 * page region and hands it to a TextRecognizer. Each success stores the text on that page and
 * starts the next page, so only one page is in flight at a time. Start, progress, done and failure
 * are each posted to the OCR view callback on the main thread. buildOCRResultList and
 * updateOrcResultList pair up through ids that are page positions.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.android.tapi.cam.textrecognizer.TextBlock;
import com.android.tapi.cam.textrecognizer.TextRecognizer;
import com.zalrorio.documentscanner.CamScannerApplication;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchOcrPreviewerCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchPagePreviewerCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.OCRRecognitionResultCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;

import java.util.ArrayList;
import java.util.List;

public class BatchOCRPreviewerPresenter extends BatchDocPreviewerPresenter {
    private Handler mMainThread = new Handler(Looper.getMainLooper());
    private final OCRHandler mOCRHandler = new OCRHandler();
    public BatchOcrPreviewerCallback mBatchOcrPreviewerCallback;

    public BatchOCRPreviewerPresenter(Context context, BatchPagePreviewerCallback callback) {
        super(context, callback);
        // The callback passed in must also implement BatchOcrPreviewerCallback, or this cast
        // throws ClassCastException.
        mBatchOcrPreviewerCallback = (BatchOcrPreviewerCallback) callback;
    }

    public void recognizeOCR(TextRecognizer.Type type) {
        mOCRHandler.recognize(type);
    }

    public void onRecognizeOcrDone() {
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mBatchOcrPreviewerCallback.onOCRRecognizedDone(getOcrPageList());
            }
        });
    }

    public void onRecognizeOcrFailed(final Exception e) {
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mBatchOcrPreviewerCallback.onOCRFailed(e);
            }
        });
    }

    public void cancelRecognizingOCR() {
        mOCRHandler.cancel();
    }

    public void onOCRRecognizing(final int currentPage, final int totalPage) {
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mBatchOcrPreviewerCallback.onOCRRecognizing(currentPage, totalPage);
            }
        });
    }

    public void onOCRStarting(final int totalPage) {
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mBatchOcrPreviewerCallback.onOCRStarting(totalPage);
            }
        });
    }

    /**
     * Holds the state of one recognition run: the page counter, the current recognizer and the
     * cancel flag. A new recognize call resets all three.
     */
    class OCRHandler {
        public int currentPage = 0;
        public TextRecognizer mTextRecognizer;
        private boolean mCancelled = false;

        public void recognize(TextRecognizer.Type type) {
            // A new recognizer is built for each run with the languages chosen in preferences. Its
            // identity is what marks results from older runs as stale.
            mTextRecognizer = new TextRecognizer.Builder(type).setLanguageList(PreferencesHelper.get().getSelectedLanguages()).build();
            mCancelled = false;
            onOCRStarting(mDocPictures.size());
            currentPage = 0;
            // With no pages the run reports done at once, right after announcing a total of zero.
            if (mDocPictures.size() == 0) {
                onRecognizeOcrDone();
                return;
            }
            recognizePage(currentPage);
        }

        public void cancel() {
            mCancelled = true;
        }

        // Recognizes pages one after another; each success moves on to the next page
        public void recognizePage(int pageIndex) {
            // A cancelled run stops silently, with neither a done nor a failed callback.
            if (mCancelled)
                return;

            if (pageIndex >= mDocPictures.size()) {
                onRecognizeOcrDone();
                return;
            }

            // Progress is one-based: at currentPage 0 of 5 pages the view is told page 1 of 5.
            onOCRRecognizing(currentPage + 1, mDocPictures.size());
            final PictureTaken pictureTaken = mDocPictures.get(pageIndex);
            Bitmap src = LocalStorageManager.get().readImage(pictureTaken.getPreviewImagePath());

            // An unreadable preview skips the page, leaving its OCR text as it was, and the run
            // continues with the next page.
            if (src == null) {
                recognizePage(++currentPage);
                return;
            }

            // The page region is kept in original-image coordinates and scaled to the preview. A
            // 1000 px wide preview of a 4000 px original scales it by 0.25.
            Bitmap cropBitmap = ImageEditor.crop(CamScannerApplication.getContext(), src, pictureTaken.getPageRegion().mul(src.getWidth() * 1.0F / pictureTaken.getOriginalWidth()), true);

            final TextRecognizer recognizer = mTextRecognizer;
            mTextRecognizer.process(cropBitmap, new TextRecognizer.OnRecognitionListener() {
                @Override
                public void onSuccess(List<TextBlock> textBlocks) {
                    // Only recognizers of the COULD type count toward the usage tracked by
                    // Authentication.
                    if (mTextRecognizer.getType() == TextRecognizer.Type.COULD) {
                        Authentication.getInstance().increaseOCRUsingTime();
                    }

                    ArrayList<String> ocrTxtResult = new ArrayList<>();
                    for (TextBlock block : textBlocks) {
                        ocrTxtResult.add(block.getText());
                    }
                    // A result from an earlier run that has since been replaced by a new run is dropped.
                    if (recognizer != mTextRecognizer) {
                        return;
                    }
                    // currentPage matches the index this call was given, since every call passes
                    // currentPage.
                    mDocPictures.get(currentPage).setOcrTextList(ocrTxtResult);
                    currentPage++;
                    recognizePage(currentPage);
                }

                @Override
                public void onFailure(Exception e) {
                    // A failure ends the run, and later pages are not recognized.
                    onRecognizeOcrFailed(e);
                }
            });
        }
    }


    /**
     * Builds one entry per page, in page order, each holding the list that getOcrTextList returns
     * for that page.
     */
    public ArrayList<ArrayList<String>> getOcrPageList() {
        ArrayList<ArrayList<String>> ocrPictureTakens = new ArrayList<>();
        for (PictureTaken p : mDocPictures) {
            ocrPictureTakens.add(p.getOcrTextList());
        }
        return ocrPictureTakens;
    }

    /**
     * True when every page has at least one text entry, and also for an empty batch, since the
     * loop never runs.
     */
    public boolean allPictureTakenFilledORCText() {
        for (PictureTaken p : mDocPictures) {
            if (p.getOcrTextList().size() == 0) {
                return false;
            }
        }
        return true;
    }

    public ArrayList<OCRRecognitionResultCallback.OCRResult> buildOCRResultList() {
        ArrayList<OCRRecognitionResultCallback.OCRResult> list = new ArrayList<>();
        // The id is the page's position, which updateOrcResultList later uses to find the page
        // again.
        int i = 0;
        for (PictureTaken absPage : mDocPictures) {
            OCRRecognitionResultCallback.OCRResult ocr = new OCRRecognitionResultCallback.OCRResult();
            ocr.setId(i);
            Bitmap src = LocalStorageManager.get().readImage(absPage.getPreviewImagePath());
            LocalStorageManager.Config config = new LocalStorageManager.Config(true);
            // An unreadable preview gets an empty path. Otherwise a cropped copy is written to the
            // TMP folder and its path is used.
            String imagePreviewPath = (src == null) ? ""
                    : LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.TMP, ImageEditor.crop(CamScannerApplication.getContext(), src, absPage.getPageRegion().mul(src.getWidth() * 1.0F / absPage.getOriginalWidth()), true), config);
            ocr.setImagePreviewPath(imagePreviewPath);
            ocr.setTextBlocks(absPage.getOcrTextList());
            list.add(ocr);
            i++;
        }
        return list;
    }

    public void updateOrcResultList(ArrayList<OCRRecognitionResultCallback.OCRResult> list) {
        for (OCRRecognitionResultCallback.OCRResult ocr : list) {
            // Results whose id is at or beyond the page count are ignored.
            if (ocr.getId() < mDocPictures.size()) {
                mDocPictures.get(ocr.getId()).setOcrTextList(ocr.getTextBlocks());
            }
        }
    }
}
