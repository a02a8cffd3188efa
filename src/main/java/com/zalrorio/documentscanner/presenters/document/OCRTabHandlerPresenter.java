/*
 * Imports gallery images as OCR pages and reports progress through a caller-supplied callback,
 * posting every report to the inherited main-thread handler. Pages are built into a local list and
 * added to the shared mDocPictureList only in the final main-thread post, so a cancel or a failure
 * leaves that list untouched.
 */
package com.zalrorio.documentscanner.presenters.document;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.viewcallbacks.document.OCRTabHandlerViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;

import java.util.ArrayList;
import java.util.List;

public class OCRTabHandlerPresenter extends DocsTabHandlerPresenter {

    public OCRTabHandlerPresenter(Context context, OCRTabHandlerViewCallback callback) {
        super(context, callback);
    }

    /**
     * An empty list returns without any callback. Otherwise onPrepared comes first, then one
     * onProcess per image (for 3 files, 1/3, 2/3, 3/3), then onDone. Cancellation is checked
     * before each file.
     */
    public void importOCRPageFromGallery(final List<String> filePathList, final ImportFromGalleryCallback callback) {
        if (filePathList.size() == 0)
            return;

        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                callback.onPrepared(filePathList.size());
            }
        });

        final List<PictureTaken> pictureTakenList = new ArrayList<>();

        for (String filePath : filePathList) {
            if (callback.isCancelled()) {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCancelled();
                    }
                });
                return;
            }
            Bitmap bitmap = LocalStorageManager.get().readImage(filePath);
            if (bitmap == null) {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed();
                    }
                });
                return;
            }

            PictureTaken pictureTaken = PageBuilder.get().buildPictureTaken(bitmap, true, true);
            pictureTakenList.add(pictureTaken);

            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    // The size is read when the runnable runs, so the view may see a higher count
                    // than the one at posting time.
                    callback.onProcess(pictureTakenList.size(), filePathList.size());
                }
            });
        }

        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mDocPictureList.addAll(pictureTakenList);
                callback.onDone(pictureTakenList);
            }
        });
    }

    /**
     * isCancelled is polled on the importing thread; all the other methods are called on the main
     * thread.
     */
    public interface ImportFromGalleryCallback {
        void onPrepared(int numberTotal);

        void onProcess(int numberDone, int numberTotal);

        void onDone(List<PictureTaken> result);

        void onCancelled();

        void onFailed();

        boolean isCancelled();
    }
}
