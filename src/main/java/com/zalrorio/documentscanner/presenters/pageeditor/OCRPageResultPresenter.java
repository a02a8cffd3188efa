/*
 * Reads the preview image of one OCR result and hands it to the view on the main thread, together
 * with the result's text blocks joined into a single newline-separated string. Edited text comes
 * back through updateOrcResult, is split into blocks again and written into the same result
 * object. updateOrcResult writes into mOCRResult, so load must have succeeded first.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.OCRPageResultCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.OCRRecognitionResultCallback;

import java.util.ArrayList;
import java.util.List;

public class OCRPageResultPresenter {
    public OCRRecognitionResultCallback.OCRResult mOCRResult;
    public OCRPageResultCallback mORCPageResultCallback;
    private Handler mMainThread = new Handler(Looper.getMainLooper());

    public OCRPageResultPresenter(OCRPageResultCallback mORCPageResultCallback) {
        this.mORCPageResultCallback = mORCPageResultCallback;
    }

    /**
     * The image is read on the calling thread, and only the callbacks are posted to the main
     * thread. When the image cannot be read, onLoadFailed is sent and mOCRResult is left
     * unchanged.
     */
    public void load(OCRRecognitionResultCallback.OCRResult orcResult) {
        final Bitmap bitmap = LocalStorageManager.get().readImage(orcResult.getImagePreviewPath());
        if (bitmap == null) {
            this.mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    OCRPageResultPresenter.this.mORCPageResultCallback.onLoadFailed();
                }
            });
            return;
        }
        // Assigned only after the image has been read, so a failed load keeps any earlier result.
        this.mOCRResult = orcResult;
        this.mMainThread.post(new Runnable() {
            @Override
            public void run() {
                OCRPageResultPresenter.this.mORCPageResultCallback.onReady(bitmap, OCRPageResultPresenter.encodeOrcTextList(OCRPageResultPresenter.this.mOCRResult.getTextBlocks()));
            }
        });
    }

    public void updateOrcResult(String text) {
        ArrayList<String> blocks = OCRPageResultPresenter.decodeOrcTextList(text);
        this.mOCRResult.setTextBlocks(blocks);
    }

    public OCRRecognitionResultCallback.OCRResult getOCRResult() {
        return this.mOCRResult;
    }

    /**
     * A newline follows each block: ["a", "b"] gives "a\nb\n", and an empty list gives "".
     */
    public static String encodeOrcTextList(List<String> textBlocks) {
        StringBuilder text = new StringBuilder();
        for (String textBlock : textBlocks) {
            text.append(textBlock);
            text.append("\n");
        }
        return text.toString();
    }

    /**
     * Reverses encodeOrcTextList but drops blank and whitespace-only lines, so "a\n\n  \nb\n"
     * gives ["a", "b"]. Kept lines are not trimmed, and null text gives an empty list.
     */
    private static ArrayList<String> decodeOrcTextList(String text) {
        String[] arrayBlocks = (text == null ? "" : text).split("\n");
        ArrayList<String> blocks = new ArrayList<String>();
        for (String block : arrayBlocks) {
            if (block.trim().isEmpty()) continue;
            blocks.add(block);
        }
        return blocks;
    }
}
