/*
 * Drives the capture of identity documents: each camera JPEG is decoded, turned to match the
 * view's aspect, run through page detection and saved as preview, cropped and original images, and
 * the shots taken are then merged into one extra page. The state works as a small machine: INIT
 * takes the first shot; for ID_CARD it moves to FONT_CARD and waits for a second shot, while for
 * PASSPORT it goes straight to DONE. In DONE the merged page has been appended to
 * mPictureTakenList. View notifications are posted to a main-looper Handler, so the capture and
 * import methods can run off the UI thread.
 */
package com.zalrorio.documentscanner.presenters.document;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.core.PendingObjectManager;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.viewcallbacks.document.IDCardTabHandlerViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.garterix.lib.page.detection.PagePoint;
import com.garterix.lib.page.detection.PageRegion;

import java.util.ArrayList;

public class IDCardTabHandlerPresenter {
    private static final String TAG = "IDCardTabPresenter";
    public IDCardTabHandlerViewCallback mIDCardTabHandlerViewCallback; // view callback
    /**
     * Public and read directly by callers; the constructor starts it at FONT_CARD, and init moves
     * it to INIT before a new capture.
     */
    public IDCardTabHandlerViewCallback.State mCurrentState;
    private Handler mMainThread;
    /**
     * Shots in capture order, followed by the merged page. For an ID card this is [first shot,
     * second shot, merged], and the merge reads indexes 0 and 1.
     */
    private ArrayList<PictureTaken> mPictureTakenList;
    /**
     * Decides whether one shot (PASSPORT, the default) or two shots (ID_CARD) lead to DONE.
     */
    private IDCardTabHandlerViewCallback.Type mType;

    public IDCardTabHandlerPresenter(IDCardTabHandlerViewCallback callback) {
        mType = IDCardTabHandlerViewCallback.Type.PASSPORT;
        mCurrentState = IDCardTabHandlerViewCallback.State.FONT_CARD;
        mPictureTakenList = new ArrayList<>();
        // Bound to the main looper so every view callback runs on the UI thread, whichever thread
        // called the presenter.
        mMainThread = new Handler(Looper.getMainLooper());

        mIDCardTabHandlerViewCallback = callback;
    }

    /**
     * Drops the shots and shows the introduction; temp image files stay until the next shot taken
     * in INIT.
     */
    public void reset() {
        mPictureTakenList.clear();
        changeState(IDCardTabHandlerViewCallback.State.INTRODUCTION);
    }

    public void init() {
        changeState(IDCardTabHandlerViewCallback.State.INIT);
    }

    /**
     * The state is set at once, but the view hears of it later. The posted runnable reads
     * mCurrentState when it runs, so two quick changes can both report the later state.
     */
    private void changeState(IDCardTabHandlerViewCallback.State newState) {
        mCurrentState = newState;
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mIDCardTabHandlerViewCallback.onStateChanged(mCurrentState);
            }
        });
    }

    public IDCardTabHandlerViewCallback.Type getType() {
        return mType;
    }

    /**
     * Handles one camera frame. Decode and detection, then the preview save, then a branch on the
     * current state that saves the crop and may build the merged page, and finally the
     * original-image save.
     */
    public void onPictureTaken(byte[] jpgDat) {
        // The first shot of a new capture discards earlier temp images and shots.
        if (mCurrentState == IDCardTabHandlerViewCallback.State.INIT) {
            LocalStorageManager.get().clearTmpFolder();
            mPictureTakenList.clear();
        }

        // One-slot array so buildPictureTaken can hand back the rotated bitmap as well as the
        // PictureTaken.
        Bitmap[] holder = new Bitmap[1];
        PictureTaken picture = buildPictureTaken(jpgDat, holder);
        if (picture == null) {
            notifyOnTakePictureFailed();
            return;
        }
        Bitmap originalImage = holder[0];
        Log.d(TAG, String.format("onPictureTaken origin image width %s, origin height %s",
                originalImage.getWidth(), originalImage.getHeight()));

        // The id stays registered with PendingObjectManager while this frame is processed; it is
        // removed at the end or when the preview save fails.
        long id = PendingObjectManager.get().genId();
        picture.setId(id);
        PendingObjectManager.get().add(id);

        // save preview image to tmp folder
        Bitmap previewImage = PageBuilder.get().buildPreviewImage(originalImage);
        // A failed preview save aborts before the state or the list changes.
        if (!LocalStorageManager.get().saveImage(picture.getPreviewImagePath(), previewImage,
                new LocalStorageManager.Config(true))) {
            PendingObjectManager.get().remove(id);
            notifyOnTakePictureFailed();
            return;
        }

        // store pages
        if (mCurrentState == IDCardTabHandlerViewCallback.State.INIT) { // front of fontCard or dealing with passport
            picture.setPreviewImagePath(picture.getPreviewImagePath()); // keep image in tmp folder
            mPictureTakenList.add(picture);

            // First side of an ID card: the state moves to FONT_CARD to wait for the second shot,
            // and the view is told this shot is done.
            if (mType == IDCardTabHandlerViewCallback.Type.ID_CARD) {
                changeState(IDCardTabHandlerViewCallback.State.FONT_CARD);
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mIDCardTabHandlerViewCallback.onTakePictureDone();
                    }
                });

                // build cropped image
                Bitmap croppedImage = PageBuilder.get().buildCroppedImage(originalImage, picture.getPageRegion());
                if (croppedImage == null) {
                    notifyOnTakePictureFailed();
                    return;
                }

                LocalStorageManager.get().saveImage(picture.getCroppedImagePath(), croppedImage);
            } else // Dealing with passport image (only crop image)
            {
                Bitmap croppedImage = PageBuilder.get().buildCroppedImage(originalImage, picture.getPageRegion());
                if (croppedImage == null) {
                    notifyOnTakePictureFailed();
                    return;
                }

                LocalStorageManager.get().saveImage(picture.getCroppedImagePath(), croppedImage);
                // Index 0 is the shot just added, because the list was cleared earlier in this
                // call.
                PictureTaken page = buildPassportPage(mPictureTakenList.get(0));
                mPictureTakenList.add(page);
                changeState(IDCardTabHandlerViewCallback.State.DONE);
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mIDCardTabHandlerViewCallback.onTakePictureDone();
                    }
                });
            }
        } else if (mCurrentState == IDCardTabHandlerViewCallback.State.FONT_CARD) {
            // build cropped image
            Bitmap croppedImage = PageBuilder.get().buildCroppedImage(originalImage, picture.getPageRegion());
            if (croppedImage == null) {
                notifyOnTakePictureFailed();
                return;
            }
            LocalStorageManager.get().saveImage(picture.getCroppedImagePath(), croppedImage);
            // The second shot lands at index 1, so with the merged page the list holds three
            // entries.
            mPictureTakenList.add(picture);

            PictureTaken page = buildIDCardPage(mPictureTakenList.get(0), mPictureTakenList.get(1));
            mPictureTakenList.add(page);

            changeState(IDCardTabHandlerViewCallback.State.DONE);
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mIDCardTabHandlerViewCallback.onTakePictureDone();
                }
            });
        }

        // Runs after whichever branch ran, and also when the state matched neither branch, so the
        // full-size image is saved for every shot that gets this far.
        LocalStorageManager.get().saveImage(picture.getOriginalImagePath(),
                originalImage);

        PendingObjectManager.get().remove(id); // clear resources
    }

    private void notifyOnTakePictureFailed() {
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mIDCardTabHandlerViewCallback.onTakePictureFailed();
            }
        });
    }

    public IDCardTabHandlerViewCallback.State getCurrentState() {
        return mCurrentState;
    }

    public ArrayList<PictureTaken> getPictureTakenList() {
        return mPictureTakenList;
    }

    public void setType(IDCardTabHandlerViewCallback.Type type) {
        mType = type;
    }

    /**
     * Reads the stored crop back from disk, transforms it through PageBuilder, and writes the
     * result into both TMP and ORIGINAL. Preview and cropped paths share the TMP file. The page
     * region spans the whole bitmap: for an 800x1100 result the corners are (0,0), (800,0),
     * (800,1100) and (0,1100), and the detected region is set to the same object.
     */
    public static PictureTaken buildPassportPage(PictureTaken importID) {
        Bitmap passportPage = LocalStorageManager.get().readImage(importID.getCroppedImagePath());
        passportPage = PageBuilder.get().buildPassportPage(passportPage);
        // save cropped image
        String croppedImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.TMP, passportPage);

        // save original image
        String originalImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.ORIGINAL, passportPage);

        PictureTaken passport = new PictureTaken();
        passport.setCroppedImagePath(croppedImagePath);
        passport.setOriginalImagePath(originalImagePath);
        passport.setPreviewImagePath(croppedImagePath);
        // init page object for passport
        PageRegion pageRegion = new PageRegion(new PagePoint(0, 0), //LT
                new PagePoint(passportPage.getWidth(), 0), //RT
                new PagePoint(passportPage.getWidth(), passportPage.getHeight()), //RB
                new PagePoint(0, passportPage.getHeight())); //LB
        passport.setPageRegion(pageRegion);
        passport.setDetectedPageRegion(passport.getPageRegion());
        return passport;
    }

    /**
     * Same flow as buildPassportPage, except that two crops read from disk are merged into one
     * bitmap by PageBuilder. The full-frame region follows that bitmap's size.
     */
    public static PictureTaken buildIDCardPage(PictureTaken frontIdCard, PictureTaken backIdCard) {
        Bitmap idCard = LocalStorageManager.get().readImage(frontIdCard.getCroppedImagePath());
        Bitmap idCardBackSide = LocalStorageManager.get().readImage(backIdCard.getCroppedImagePath());
        idCard = PageBuilder.get().buildIdCardPage(idCard, idCardBackSide);

        // save cropped image
        String croppedImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.TMP, idCard);
        // save original image
        String originalImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.ORIGINAL, idCard);

        PictureTaken idCardPage = new PictureTaken();
        idCardPage.setPreviewImagePath(croppedImagePath);
        idCardPage.setCroppedImagePath(croppedImagePath);
        idCardPage.setOriginalImagePath(originalImagePath);
        // init page object for idCard
        PageRegion pageRegion = new PageRegion(new PagePoint(0, 0), //LT
                new PagePoint(idCard.getWidth(), 0), //RT
                new PagePoint(idCard.getWidth(), idCard.getHeight()), //RB
                new PagePoint(0, idCard.getHeight())); //LB
        idCardPage.setPageRegion(pageRegion);
        idCardPage.setDetectedPageRegion(idCardPage.getPageRegion());
        return idCardPage;
    }

    /**
     * Returns null when BitmapFactory cannot decode the bytes. The caller turns that into
     * onTakePictureFailed.
     */
    private PictureTaken buildPictureTaken(byte[] jpgDat, Bitmap[] holder) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap outImage = BitmapFactory.decodeByteArray(jpgDat, 0, jpgDat.length, options);
        if (outImage == null) {
            return null;
        }

        /* Rotate the photo when its orientation doesn't match the expected aspect. */
        float aspect = (float) outImage.getWidth() / outImage.getHeight();
        float rotatedAspect = (float) outImage.getHeight() / outImage.getWidth();
        // Exact float comparison. A 3000x4000 frame has an aspect of 0.75 and a rotated aspect of
        // about 1.333; if the view expects the latter, the frame is rotated left to 4000x3000.
        // Frames matching neither value are kept as they are.
        if (aspect != mIDCardTabHandlerViewCallback.getPictureAspect()) {
            if (rotatedAspect == mIDCardTabHandlerViewCallback.getPictureAspect()) {
                outImage = ImageEditor.rotateLeft(outImage);
            }
        }

        holder[0] = outImage;
        // Uses only the first detection result. The three paths below are new empty files; they
        // are filled later by onPictureTaken.
        PictureTaken picture = PageBuilder.get().buildPictureTakenNotSaveImage(outImage, true, PageBuilder.DetectorType.PAGE_DETECTOR).get(0);
        picture.setOriginalWidth(outImage.getWidth());
        picture.setOriginalHeight(outImage.getHeight());

        String croppedImagePath = LocalStorageManager.get().genEmptyImageFile(LocalStorageManager.Folder.TMP);
        picture.setCroppedImagePath(croppedImagePath);

        String previewImagePath = LocalStorageManager.get().genEmptyImageFile(LocalStorageManager.Folder.TMP);
        picture.setPreviewImagePath(previewImagePath);

        String originalImagePath = LocalStorageManager.get().genEmptyImageFile(LocalStorageManager.Folder.ORIGINAL);
        picture.setOriginalImagePath(originalImagePath);
        return picture;
    }

    /**
     * Rebuilds the list from gallery files, stopping with onTakePictureFailed at the first
     * unreadable file, which leaves any pages read so far in the list. An ID card is merged from
     * the first two files and a passport page from the first.
     */
    public void importPagesFromGallery(final ArrayList<String> pageList) {
        // Captured once so that the merge choice matches the type at the start of the import.
        IDCardTabHandlerViewCallback.Type type = mType;
        mPictureTakenList.clear();

        for (String filePath : pageList) {
            Bitmap image = LocalStorageManager.get().readImage(filePath);
            if (image == null) {
                notifyOnTakePictureFailed();
                return;
            }

            PictureTaken pictureTaken = PageBuilder.get().buildPictureTaken(image, true, true);
            mPictureTakenList.add(pictureTaken);
        }

        switch (type) {
            case ID_CARD:
                PictureTaken idPage = buildIDCardPage(mPictureTakenList.get(0), mPictureTakenList.get(1));
                mPictureTakenList.add(idPage);
                break;

            case PASSPORT:
                PictureTaken passportPage = buildPassportPage(mPictureTakenList.get(0));
                mPictureTakenList.add(passportPage);
                break;

            default:
                break;
        }
        changeState(IDCardTabHandlerViewCallback.State.DONE);
    }
}
