/*
 * Extends the batch page preview callback with OCR progress: a starting total, per-page progress,
 * the recognised text blocks, or an exception.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import java.util.ArrayList;

public interface BatchOcrPreviewerCallback extends BatchPagePreviewerCallback {
    void onOCRStarting(int total);

    void onOCRRecognizing(int current, int total);

    void onOCRRecognizedDone(ArrayList<ArrayList<String>> data);

    void onOCRFailed(Exception e);
}
