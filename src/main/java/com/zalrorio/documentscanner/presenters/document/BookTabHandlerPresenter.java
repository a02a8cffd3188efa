/*
 * Turns each camera shot of an open book into two page entries, then saves them as a new document
 * or as pages added to an existing one. onPictureTaken stores the raw bytes and queues the file
 * path in mPendingOriginalImageList, then posts detectBookRunnable to a lazily created background
 * HandlerThread. The runnable rotates the image, has the book detector split it into two
 * PictureTaken halves, writes the preview and cropped files, and appends both halves to
 * mPictureTakenList in the order set by mCurrentType. The queue's monitor guards the queue and the
 * appends, and every view callback is posted to the main looper. The listener form of save polls
 * until the queue is empty and no batch is running, and only then writes the collected pages.
 */
package com.zalrorio.documentscanner.presenters.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.core.PendingObjectManager;
import com.zalrorio.documentscanner.model.db.tables.TagTable;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.presenters.pageeditor.DocBuilder;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.document.BookTabHandlerViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class BookTabHandlerPresenter {
    private String mDocumentName;
    public BookTabHandlerViewCallback mBookTabHandlerViewCallback;
    private Context mContext;
    private DocumentManager mDocumentManager;
    /**
     * Sets which detected half goes first in mPictureTakenList: TOP_A_BOTTOM_B keeps detector
     * order (index 0, then 1), and TOP_B_BOTTOM_A reverses it.
     */
    public Type mCurrentType = Type.TOP_A_BOTTOM_B;
    /**
     * Volatile because onDestroy writes it on the caller's thread and detectBookRunnable reads it
     * on the background thread.
     */
    public volatile boolean mDestroyed = false;
    public Handler mMainThread = new Handler(Looper.getMainLooper());
    /**
     * Created on the first getBackgroundHandler call; onDestroy quits its looper and nulls it.
     */
    private Handler mBackgroundHandler;
    /**
     * Paths of original images waiting for detection, guarded by its own monitor. New paths are
     * added at the tail; peek and pop work at the head, so photos are processed in the order taken.
     */
    public final ArrayDeque<String> mPendingOriginalImageList = new ArrayDeque<>();
    private final PendingSaveActionHandler mPendingSaveActionHandler = new PendingSaveActionHandler();
    /**
     * Grows by two entries per processed photo; editDoc replaces the whole list with the caller's
     * list.
     */
    public ArrayList<PictureTaken> mPictureTakenList = new ArrayList<>();
    /**
     * True from the first run of a batch until the queue drains; it is written only under the
     * queue's monitor, and save and the pending handler read it to decide whether to wait.
     */
    public boolean mProcessingBook = false;



    public BookTabHandlerPresenter(Context context, BookTabHandlerViewCallback bookTabHandlerViewCallback) {
        this.mContext = context;
        this.mBookTabHandlerViewCallback = bookTabHandlerViewCallback;
        // The default name is built from the localized "book" string.
        mDocumentName = Utils.createNewDocName(context.getResources().getString(R.string.book));
        mDocumentManager = new DocumentManager(mContext);
    }

    public enum Type {
        TOP_A_BOTTOM_B, TOP_B_BOTTOM_A;
    }


    /**
     * Each run handles only the head of the queue; onPictureTaken posts one run per queued path,
     * so the runs consume the paths in order. The head is peeked, not popped, so the queue stays
     * non-empty while a photo is being worked on, and save keeps waiting.
     */
    private final Runnable detectBookRunnable = new Runnable() {
        @Override
        public void run() {
            String originalImagePath;
            synchronized (mPendingOriginalImageList) {
                if (mPendingOriginalImageList.size() == 0) return;
                originalImagePath = mPendingOriginalImageList.peek();
                // Only the first run of a batch posts onProcessingBook.
                if (!mProcessingBook) {
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            mBookTabHandlerViewCallback.onProcessingBook();
                        }
                    });

                    mProcessingBook = true;
                }
            }

            // Checked once, before the image is read; a run already past this point goes on to the
            // end.
            if (mDestroyed) return;
            Bitmap original = LocalStorageManager.get().readImage(originalImagePath);
            // For an unreadable file, the path is dropped, and if it was the last one the batch is
            // ended so the view leaves its processing state.
            if (original == null) {
                synchronized (mPendingOriginalImageList) {
                    if (!mPendingOriginalImageList.isEmpty()) {
                        mPendingOriginalImageList.pop();
                    }
                    if (mPendingOriginalImageList.size() == 0) {
                        mProcessingBook = false;
                        mMainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                mBookTabHandlerViewCallback.onProcessBookDone();
                            }
                        });
                    }
                }
                return;
            }
            // buildPictureTaken hands back the rotated bitmap through this one-slot array as a
            // second result.
            Bitmap[] resultImageHolder = new Bitmap[1];
            PictureTaken[] pictureTakenList = buildPictureTaken(original, originalImagePath, resultImageHolder);
            Bitmap resultImage = resultImageHolder[0];
            // Each half gets a fresh pending id, registered before its images are written.
            // waitingForSavingOriginalImage in save blocks on these ids until they are removed at
            // the end of this run.
            long firstPageId = PendingObjectManager.get().genId();
            pictureTakenList[0].setId( firstPageId);
            PendingObjectManager.get().add( firstPageId);

            long secondPageId = PendingObjectManager.get().genId();
            pictureTakenList[1].setId( secondPageId);
            PendingObjectManager.get().add( secondPageId);

            // Both halves share one preview path, so a single preview file serves both. A failed
            // write is only reported, and processing goes on.
            Bitmap preview = PageBuilder.get().buildPreviewImage(resultImage);
            boolean result = LocalStorageManager.get().saveImage(pictureTakenList[0].getPreviewImagePath(), preview, new LocalStorageManager.Config(true));
            if (!result) {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mBookTabHandlerViewCallback.onTakePictureFailed();
                    }
                });
            }


            // The pages are appended before the head is popped, so when the queue size reaches
            // zero the list already holds this photo's pages. Example: with queue [p1] and
            // TOP_B_BOTTOM_A, the list gains half 1 then half 0, p1 is popped, mProcessingBook
            // becomes false and onProcessBookDone is posted.
            synchronized (mPendingOriginalImageList) {
                if(mCurrentType == Type.TOP_A_BOTTOM_B){
                    mPictureTakenList.add(pictureTakenList[0]);
                    mPictureTakenList.add(pictureTakenList[1]);
                }else{
                    mPictureTakenList.add(pictureTakenList[1]);
                    mPictureTakenList.add(pictureTakenList[0]);
                }
            }
            synchronized (mPendingOriginalImageList) {
                if(!mPendingOriginalImageList.isEmpty()) {

                    mPendingOriginalImageList.pop();
                }
                if (mPendingOriginalImageList.size() == 0) {
                    mProcessingBook = false;
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            mBookTabHandlerViewCallback.onProcessBookDone();
                        }
                    });
                }
            }
            // The count passed to updateThumbnail is read when the posted runnable runs on the
            // main thread, not at post time.
            final Bitmap thumbnailImage = PageBuilder.get().buildThumbnailImage(preview);
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mBookTabHandlerViewCallback.updateThumbnail(thumbnailImage,mPictureTakenList.size());
                }
            });
            boolean build = true;
            // If the first crop fails, the second is not tried and a failure is reported; the
            // pending ids are still removed below.
            Bitmap croppedImage = PageBuilder.get().buildCroppedImage(resultImage, pictureTakenList[0].getPageRegion());
            if (croppedImage == null) {
                build = false;
            } else {
                //save cropped image
                LocalStorageManager.get().saveImage(pictureTakenList[0].getCroppedImagePath(), croppedImage);
                // Each crop is recycled after saving, freeing its pixels before the next crop is
                // built.
                croppedImage.recycle();

                croppedImage = PageBuilder.get().buildCroppedImage(resultImage, pictureTakenList[1].getPageRegion());
                LocalStorageManager.get().saveImage(pictureTakenList[1].getCroppedImagePath(), croppedImage);
                croppedImage.recycle();
            }
            if (!build) {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mBookTabHandlerViewCallback.onTakePictureFailed();
                    }
                });
            }

            // Removing the ids releases a save() waiting on them in waitingForSavingOriginalImage.
            PendingObjectManager.get().remove(pictureTakenList[0].getId());
            PendingObjectManager.get().remove(pictureTakenList[1].getId());

        }
    };

    /**
     * Clears both the queue and the collected pages under the queue's monitor.
     */
    public void reset() {
        synchronized (mPendingOriginalImageList) {
            mPendingOriginalImageList.clear();
            mPictureTakenList.clear();
        }
    }


    /**
     * An empty returned path means the raw bytes were not stored, and nothing is queued.
     */
    public void onPictureTaken(byte[] data) {
        String path = LocalStorageManager.get().saveImage(LocalStorageManager.Folder.ORIGINAL, data);
        if (!path.isEmpty()) {
            synchronized (mPendingOriginalImageList) {
                mPendingOriginalImageList.addLast(path);
            }
            getBackgroundHandler().post(detectBookRunnable);
        }
    }

    /**
     * Rotates the photo, overwrites the file at originalImagePath with the rotated image, and
     * fills both detected halves with its size and file paths. The aspects are compared with exact
     * float equality. Example: a 4000x3000 original has aspect 1.333; if the picture aspect is
     * 0.75, the reverse aspect 3000/4000 = 0.75 matches, so the image is rotated left before the
     * right turn. The detector result must hold at least two entries.
     */
    public PictureTaken[] buildPictureTaken(Bitmap original, String originalImagePath, Bitmap[] resultHolder) {
        //if only the reversed aspect ratio of the original image matches, rotate left; then always rotate right
        float originalImageAspect = (original.getWidth() * 1.0f) / original.getHeight();
        boolean needRotateLeft = false;

        if (originalImageAspect != mBookTabHandlerViewCallback.getPictureAspect()) {
            float reverseAspect = (original.getHeight() * 1.0f) / original.getWidth();
            if (reverseAspect == mBookTabHandlerViewCallback.getPictureAspect()) {
                needRotateLeft = true;
            }
        }
        if (needRotateLeft) {
            original = ImageEditor.rotateLeft(original);
        }
        Bitmap resultImage = ImageEditor.rotateRight(original);
        resultHolder[0] = resultImage;
        LocalStorageManager.get().saveImage(originalImagePath, resultImage);
        //already rotate

        String previewImagePath = LocalStorageManager.get().genEmptyImageFile(LocalStorageManager.Folder.TMP);
        boolean onlyBuildPictureTaken = true;
        List<PictureTaken> pictureTakenList = PageBuilder.get().buildPictureTakenNotSaveImage(resultImage, onlyBuildPictureTaken, PageBuilder.DetectorType.BOOK_DETECTOR);
        PictureTaken pictureTaken1 = pictureTakenList.get(0);
        {
            // Sizes come from the rotated image, which is the one the page regions were detected
            // on.
            pictureTaken1.setOriginalWidth(resultImage.getWidth());
            pictureTaken1.setOriginalHeight(resultImage.getHeight());
            pictureTaken1.setCroppedImagePath(LocalStorageManager.get().genEmptyImageFile(LocalStorageManager.Folder.TMP));
            pictureTaken1.setPreviewImagePath(previewImagePath);
            pictureTaken1.setOriginalImagePath(originalImagePath);
        }

        PictureTaken pictureTaken2 = pictureTakenList.get(1);
        {
            pictureTaken2.setOriginalWidth(resultImage.getWidth());
            pictureTaken2.setOriginalHeight(resultImage.getHeight());
            pictureTaken2.setCroppedImagePath(LocalStorageManager.get().genEmptyImageFile(LocalStorageManager.Folder.TMP));
            pictureTaken2.setPreviewImagePath(previewImagePath);
            pictureTaken2.setOriginalImagePath(originalImagePath);
        }
        return new PictureTaken[]{pictureTaken1, pictureTaken2};
    }

    /**
     * Blocks on each collected page id in turn, until the runnable that registered it has removed
     * it.
     */
    private void waitingForSavingOriginalImage() {
        for (PictureTaken pictureTaken : mPictureTakenList) {
            PendingObjectManager.waitingForSaving((pictureTaken.getId()));
        }
    }

    /**
     * Writes mPictureTakenList on the calling thread. INSERT_NEW_DOC creates a document under the
     * current folder, and INSERT_NEW_PAGE adds the pages to the current doc id. Any other state,
     * or a null page list, returns false.
     */
    public boolean save() {
        //waiting until all original image saved
        waitingForSavingOriginalImage();
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_DOC) {
            return DocBuilder.get().createDoc(mPictureTakenList, mDocumentName, TagTable.DefaultTag.DOCUMENT, DocCreatorCurrentState.getCurrentFolderId());
        } else if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_PAGE) {
            List<Page> pageList = DocBuilder.get().buildPageList(mPictureTakenList);
            if (pageList != null) {
                return mDocumentManager.addPages(pageList, DocCreatorCurrentState.getDocId());
            }
        }
        return false;
    }

    /**
     * When photos are still queued or a batch is running, the pending handler blocks this thread
     * until they finish; otherwise the pages are saved right away. In both paths save() runs on
     * the calling thread, and only the listener calls are posted to the main thread. An
     * OutOfMemoryError is reported as onSaveDone(false).
     */
    public void save(final BookTabHandlerPresenter.PendingSaveActionListener pendingSaveActionListener) {
        try {
            if (getSizeOfPendingImageList() != 0 || mProcessingBook) {
                mPendingSaveActionHandler.handle(pendingSaveActionListener);
            } else {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingSaveActionListener.onStartSaving();
                    }
                });
                final boolean result = save();
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingSaveActionListener.onSaveDone(result);
                    }
                });
            }
        } catch (OutOfMemoryError e) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    pendingSaveActionListener.onSaveDone(false);
                }
            });
        }
    }

    /**
     * Polls every 500 ms until the queue is empty and no batch is running, or until
     * cancelSaveAction sets cancel; it then saves or reports the cancel.
     */
    class PendingSaveActionHandler {
        boolean cancel = false;
        int totalFile;
        int currentRemainFile;

        public void handle(final BookTabHandlerPresenter.PendingSaveActionListener pendingSaveActionListener) {
            // Estimated page total: two per queued photo plus those already collected. Example: 3
            // queued and 4 collected gives 10. The photo being worked on is still in the queue, so
            // it is counted once.
            totalFile = getSizeOfPendingImageList() * 2 + mPictureTakenList.size();
            currentRemainFile = 0;
            cancel = false;
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    pendingSaveActionListener.onPrepare(totalFile);
                }
            });
            while (!cancel) {
                if (getSizeOfPendingImageList() != 0 || mProcessingBook) {
                    // onUpdate is posted only when the list size has changed since the last post.
                    if (mPictureTakenList.size() != currentRemainFile) {
                        currentRemainFile = mPictureTakenList.size();
                        mMainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                pendingSaveActionListener.onUpdate(mPictureTakenList.size(), totalFile);
                            }
                        });
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                } else {
                    break;
                }
            }
            // On cancel nothing is written, and the collected pages stay in the list.
            if (cancel) {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingSaveActionListener.onCancel();
                    }
                });
            } else {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both calls run in one main-thread post, before save starts on this
                        // thread.
                        pendingSaveActionListener.onProcessDone();
                        pendingSaveActionListener.onStartSaving();
                    }
                });

                final boolean result = save();
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingSaveActionListener.onSaveDone(result);
                    }
                });
            }
        }
    }


    /**
     * When the new list has a different size, the thumbnail is rebuilt from the preview of its
     * last entry, or cleared with a count of 0 for an empty list. The caller's list is then kept
     * as is.
     */
    public void editDoc(ArrayList<PictureTaken> pictureTakenList, String docName) {
        mDocumentName = docName;
        //check whether the picture list size has changed
        if (mPictureTakenList.size() != pictureTakenList.size()) {
            if (pictureTakenList.size() > 0) {
                final Bitmap thumnailImage = PageBuilder.get().buildThumbnailImage(LocalStorageManager.get().readImage(pictureTakenList.get(pictureTakenList.size() - 1).getPreviewImagePath()));
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mBookTabHandlerViewCallback.updateThumbnail(thumnailImage, pictureTakenList.size());
                    }
                });
            } else {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mBookTabHandlerViewCallback.updateThumbnail(null, 0);
                    }
                });
            }
        }
        mPictureTakenList = pictureTakenList;
    }

    public String getDocumentName() {
        return mDocumentName;
    }

    public void setDocumentName(String name) {
        mDocumentName= name;
    }

    public ArrayList<PictureTaken> getPictureTakenList() {
        return mPictureTakenList;
    }

    /**
     * Stops the polling loop in PendingSaveActionHandler at its next check, within one 500 ms
     * sleep.
     */
    public void cancelSaveAction() {
        mPendingSaveActionHandler.cancel = true;
    }

    public interface PendingSaveActionListener {
        void onPrepare(int totalFile);

        void onUpdate(int currentRemainFile, int totalFile);

        void onProcessDone();

        void onStartSaving();

        void onCancel();

        void onSaveDone(boolean result);
    }

    public boolean isProcessingBook() {
        return mProcessingBook;
    }

    /**
     * Not synchronized; the thread and handler are made on the first call and reused until
     * onDestroy.
     */
    public Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread handlerThread = new HandlerThread("BookTabHandlerPresenter background");
            handlerThread.start();
            mBackgroundHandler = new Handler(handlerThread.getLooper());
        }
        return mBackgroundHandler;
    }

    /**
     * quitSafely, on API 18 and later, lets messages already due run before the looper stops,
     * while quit drops every pending message. mDestroyed stops a run that has not yet read its
     * image.
     */
    public void onDestroy() {
        mPendingOriginalImageList.clear();
        mDestroyed = true;
        if (mBackgroundHandler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
    }

    /**
     * Read under the queue's monitor, since the background runnable pops from the queue while
     * holding it.
     */
    public int getSizeOfPendingImageList() {
        synchronized (mPendingOriginalImageList) {
            return mPendingOriginalImageList.size();
        }
    }
}
