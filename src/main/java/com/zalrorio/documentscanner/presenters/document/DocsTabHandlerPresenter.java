/*
 * Turns camera captures into picture records for a document being built and saves each capture's
 * preview, cropped (batch only) and original images to local storage. onPictureTaken does the
 * decoding and writing, and reports results on the main thread through mMainThread. It registers a
 * pending id with PendingObjectManager that stays open until the original image is written, and
 * save() waits on those ids before it either creates a new document or appends pages, as
 * DocCreatorCurrentState directs. Changing mode wipes the temp folder and the capture list.
 */
package com.zalrorio.documentscanner.presenters.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.core.PendingObjectManager;
import com.zalrorio.documentscanner.model.db.tables.TableRegister;
import com.zalrorio.documentscanner.model.db.tables.TagTable;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.model.entities.Tag;
import com.zalrorio.documentscanner.presenters.pageeditor.DocBuilder;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.utils.PreferencesConstants;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.document.DocsTabHandlerViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.garterix.lib.page.detection.PagePoint;

import java.util.ArrayList;
import java.util.List;

public class DocsTabHandlerPresenter {
    private static final String TAG = "TabHandlerPresenter";

    public DocsTabHandlerViewCallback mViewCallback;
    /**
     * Captured pictures in capture order; the last entry feeds the thumbnail, and editDoc and
     * setDocPictureList replace the list by reference rather than copying it.
     */
    protected ArrayList<PictureTaken> mDocPictureList = new ArrayList<>();
    /**
     * Listener and view callbacks are posted here, so they run on the main thread whichever thread
     * calls onPictureTaken.
     */
    protected Handler mMainThread = new Handler(Looper.getMainLooper());
    private DocumentManager mDocumentManager;
    private Tag mUngroupedTag;
    private Tag mDocumentTag;
    private TagTable mTagTable;
    private Context mContext;
    private String mDocumentName;
    private Mode mCurrentMode = Mode.SINGLE;

    /**
     * Reads the tag table from the registry by name, resolves the default tags, and builds a fresh
     * document name from the localized new-document string.
     */
    public DocsTabHandlerPresenter(Context context, DocsTabHandlerViewCallback viewCallback) {
        mViewCallback = viewCallback;
        mContext = context;
        mDocumentManager = new DocumentManager(context);
        mTagTable = (TagTable) TableRegister.get().getTable("tbl_tag");
        mUngroupedTag = mTagTable.getTagByName(mTagTable.getDefaultTagName(TagTable.DefaultTag.UNGROUPED));
        mDocumentTag = mTagTable.getTagByName(mTagTable.getDefaultTagName(TagTable.DefaultTag.DOCUMENT));
        mDocumentName = Utils.createNewDocName(mContext.getResources().getString(R.string.new_document));
    }

    /**
     * Going back to single mode also wipes temp files and the capture list through changeMode.
     */
    public void reset(){
        changeMode(Mode.SINGLE);
    }

    /**
     * The temp folder is wiped before the list is cleared and the view is told, so preview and
     * cropped files from the earlier captures do not remain.
     */
    public void changeMode(Mode mode) {
        LocalStorageManager.get().clearTmpFolder();
        mDocPictureList.clear();
        mCurrentMode = mode;
        mViewCallback.onModeChanged(mode);
    }

    public void onPictureTaken(final byte[] data, final onPictureTakenListener listener) {
        long start = System.currentTimeMillis();

        // Single mode wipes temp files before every capture, but batch mode wipes them only before
        // the first capture, so earlier batch previews survive.
        if (mCurrentMode == Mode.SINGLE) {
            LocalStorageManager.get().clearTmpFolder();
        }

        if (mCurrentMode == Mode.BATCH && mDocPictureList.size() == 0) {
            LocalStorageManager.get().clearTmpFolder();
        }

        // One-element array used as an out-parameter, so buildPictureTaken can hand back the
        // decoded and possibly rotated bitmap along with the record.
        Bitmap[] originalImage = new Bitmap[1];
        final PictureTaken build = buildPictureTaken(data, originalImage);
        if (build == null) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPictureTakenFailed();
                }
            });
            return;
        }

        final Bitmap bitmap = originalImage[0];

        Log.d(TAG, String.format("onPictureTaken origin image width %s, origin height %s",  bitmap.getWidth(), bitmap.getHeight()));

        // The id is removed only after the original image is written below, and save() blocks on
        // it until then.
        long pending = PendingObjectManager.get().genId();
        build.setId(pending);
        PendingObjectManager.get().add(pending);

        // save preview image
        final Bitmap buildPreviewImage = PageBuilder.get().buildPreviewImage(bitmap);
        // If the preview cannot be written, the capture is dropped before it reaches the list.
        if (!LocalStorageManager.get().saveImage(build.getPreviewImagePath(), buildPreviewImage, new LocalStorageManager.Config(true))) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPictureTakenFailed();
                }
            });
            return;
        }

        // The picture joins the list before its cropped and original files exist, so the UI can
        // show it at once; the pending id covers the writes that remain.
        mDocPictureList.add(build);

        // render
        if (mCurrentMode == Mode.BATCH) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPictureTakenSuccess(build);
                    mViewCallback.updateThumbnail(buildPreviewImage, mDocPictureList.size());
                }
            });
        } else {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPictureTakenSuccess(build);
                    mViewCallback.updateThumbnail(null, mDocPictureList.size());
                }
            });
        }

        // save cropped and original images
        if (mCurrentMode == Mode.BATCH) {
            Bitmap croppedImage = PageBuilder.get().buildCroppedImage(bitmap, build.getPageRegion());
            if (croppedImage != null) {
                LocalStorageManager.get().saveImage(build.getCroppedImagePath(), croppedImage);
                croppedImage.recycle();
            }
        }

        // The original is written last, and removing the pending id afterwards releases any save()
        // waiting on it.
        LocalStorageManager.get().saveImage(build.getOriginalImagePath(), bitmap);
        PendingObjectManager.get().remove(pending);


        Log.d(TAG, String.format("onPictureTaken mode %s take picture : done duration %s origin image width %s, origin height %s page region %s",
                mCurrentMode.name(),
                System.currentTimeMillis() - start,
                bitmap.getWidth(),
                bitmap.getHeight(),
                build.getPageRegion()));
    }

    /**
     * Decodes the bytes and returns null if they are not a decodable image. Otherwise it stores
     * the bitmap in originalImage[0] and runs page detection without saving images.
     */
    private PictureTaken buildPictureTaken(byte[] data, Bitmap[] originalImage) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        // Rotates when only the inverted ratio matches the view aspect. For example, 4000x3000
        // gives 1.333, and if the aspect is 0.75 then 3000/4000 matches, so the bitmap is rotated
        // left. The floats are compared exactly, so near matches are not rotated.
        if ((bitmap.getWidth() * 1f / bitmap.getHeight()) != mViewCallback.getPictureAspect()) {
            if (bitmap.getHeight() * 1f / bitmap.getWidth() == mViewCallback.getPictureAspect()) {
                bitmap = ImageEditor.rotateLeft(bitmap);
            }
        }

        originalImage[0] = bitmap;

        // Takes the first detection result, whose page region later drives cropping; cropped and
        // preview paths go in TMP, which mode changes wipe, and the original path goes in
        // ORIGINAL.
        PictureTaken pictureTaken = PageBuilder.get().buildPictureTakenNotSaveImage(bitmap, true, PageBuilder.DetectorType.PAGE_DETECTOR).get(0);
        pictureTaken.setOriginalWidth(bitmap.getWidth());
        pictureTaken.setOriginalHeight(bitmap.getHeight());
        pictureTaken.setCroppedImagePath(LocalStorageManager.get().genEmptyImageFile(LocalStorageManager.Folder.TMP));
        pictureTaken.setPreviewImagePath(LocalStorageManager.get().genEmptyImageFile(LocalStorageManager.Folder.TMP));
        pictureTaken.setOriginalImagePath(LocalStorageManager.get().genEmptyImageFile(LocalStorageManager.Folder.ORIGINAL));
        return pictureTaken;
    }

    public String getDocumentName() {
        return mDocumentName;
    }


    /**
     * Builds a new document in the current folder or inserts pages into the current document,
     * depending on the creator state; for any other state nothing runs and the callback is not
     * called here.
     */
    public void buildDocFromImportGallery(List<String> imagePaths, boolean autoCrop, PreferencesConstants.PageColorMode colorMode, DocBuilder.BuildDocFromListImagePathCallback callBack) {
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_DOC) {
            DocBuilder.get().buildDocFromImportGallery(imagePaths, autoCrop, colorMode, DocCreatorCurrentState.getCurrentFolderId(), callBack);
        }
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_PAGE) {
            DocBuilder.get().insertPageListToDocFromImportGallery(imagePaths, autoCrop, colorMode, DocCreatorCurrentState.getDocId(), callBack);

        }
    }

    /**
     * The view is told only when a picture was built from the file and a view callback exists.
     */
    public void buildDocFromImportGallery(String imagePath) {
        final PictureTaken pictureTaken = PageBuilder.get().buildPictureTaken(imagePath, false, true);
        if (pictureTaken != null && mViewCallback != null) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mViewCallback.onNewDocumentTaken(pictureTaken);
                }
            });
        }
    }

    /**
     * Blocks once for each listed picture until its pending image writes finish.
     */
    private void waitingForSavingOriginalImage() {
        for (PictureTaken pictureTaken : mDocPictureList) {
            PendingObjectManager.waitingForSaving(pictureTaken.getId());
        }
    }

    /**
     * Waiting first ensures DocBuilder reads fully written originals. Returns false for other
     * creator states or when no page list could be built.
     */
    public boolean save() {
        waitingForSavingOriginalImage();
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_DOC) {
            return DocBuilder.get().createDoc(mDocPictureList, mDocumentName, TagTable.DefaultTag.DOCUMENT, DocCreatorCurrentState.getCurrentFolderId());
        }
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_PAGE) {
            List<Page> pages = DocBuilder.get().buildPageList(mDocPictureList);
            if (pages != null) {
                return mDocumentManager.addPages(pages, DocCreatorCurrentState.getDocId());
            }
        }

        return false;
    }

    /**
     * The thumbnail is refreshed only when the picture count changes, using the last picture's
     * preview read back from storage, or null when the list is empty; the given list is then
     * adopted by reference.
     */
    public void editDoc(String name, final ArrayList<PictureTaken> pictureTakenArrayList) {
        mDocumentName = name;
        if (mDocPictureList.size() != pictureTakenArrayList.size()) {
            if (pictureTakenArrayList.size() > 0) {
                final Bitmap readImage = LocalStorageManager.get().readImage(pictureTakenArrayList.get(pictureTakenArrayList.size() - 1).getPreviewImagePath());
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mViewCallback.updateThumbnail(readImage, pictureTakenArrayList.size());
                    }
                });
            } else {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mViewCallback.updateThumbnail(null, pictureTakenArrayList.size());
                    }
                });
            }
        }
        mDocPictureList = pictureTakenArrayList;
    }

    /**
     * Replaces the list without any thumbnail update, unlike editDoc.
     */
    public void setDocPictureList(ArrayList<PictureTaken> pictureTakenArrayList) {
        this.mDocPictureList = pictureTakenArrayList;
    }

    /**
     * Returns null when nothing has been captured.
     */
    public PictureTaken getLastDocPicture() {
        if (mDocPictureList.size() == 0) return null;


        return mDocPictureList.get(mDocPictureList.size() - 1);
    }

    public ArrayList<PictureTaken> getDocPictureList() {
        return mDocPictureList;
    }

    public Mode getCurrentMode() {
        return mCurrentMode;
    }

    private Point convert(PagePoint point) {
        return new Point(point.getX(), point.getY());
    }

    /**
     * SINGLE wipes temp files on every capture and writes no cropped image here; BATCH keeps
     * earlier temp files and writes cropped images as it goes.
     */
    public enum Mode {
        SINGLE, BATCH
    }

    /**
     * onPictureTaken calls exactly one of these once per capture, always on the main thread.
     */
    public interface onPictureTakenListener {
        void onPictureTakenSuccess(PictureTaken pictureTaken);

        void onPictureTakenFailed();
    }
}
