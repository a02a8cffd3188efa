/*
 * Drives the color editing step for one captured page. load waits for the picture's pending save,
 * reads its cropped image, builds a PageColorEditor with five mode thumbnails, and restores the
 * last chosen mode from preferences before telling the view it is ready. Mode selection, the
 * contrast, brightness and detail sliders, reset and rotation all change the editor and post the
 * new preview on the main looper. save commits the editor's image and, depending on
 * DocCreatorCurrentState, updates an existing page, creates a document, or adds a page to the
 * current document. delete removes the page or clears the temp folder. Most editor calls do
 * nothing, or return 0 or false, until load has created the editor.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.core.PendingObjectManager;
import com.zalrorio.documentscanner.model.db.tables.TableRegister;
import com.zalrorio.documentscanner.model.db.tables.TagTable;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.FloatingImage;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.model.entities.Tag;
import com.zalrorio.documentscanner.utils.PreferencesConstants;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PageColorModeItem;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.SinglePageModeSelectorCallback;
import com.garterix.lib.page.detection.PageColorEditor;
import com.garterix.lib.page.detection.PagePoint;
import com.garterix.lib.page.detection.PageRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SinglePageColorSelectorPresenter {

    /**
     * The five mode items are compared by identity in onItemSelected, so they must stay the same
     * instances that load fills and adds to the list.
     */
    public final PageColorModeItem BW1_PHOTO = new PageColorModeItem();
    public final PageColorModeItem BW2_PHOTO = new PageColorModeItem();
    public final PageColorModeItem GRAY_PHOTO = new PageColorModeItem();
    public final PageColorModeItem LIGHTEN_PHOTO = new PageColorModeItem();
    public final PageColorModeItem ORIGINAL_PHOTO = new PageColorModeItem();
    private static final String TAG = "PageColorSelector";
    private Context mContext;
    private Handler mMainThread = new Handler(Looper.getMainLooper());
    public PageColorEditor mPageColorEditor;
    private PageColorModeItem mModeItemSelected = null;
    public List<PageColorModeItem> mPageColorModeItemList = new ArrayList<>();
    public SinglePageModeSelectorCallback mPageColorAdjustmentCallback;
    private TagTable mTagTable;
    /**
     * Looked up once at construction. save uses the ungrouped tag only when the document tag was
     * not found.
     */
    private Tag mUngroupedTag;
    private Tag mDocumentTag;
    private Bitmap mPreviewImage;
    private String mDocumentName;
    private final DocumentManager mDocumentManager;
    private PictureTaken mDocPicture;

    /**
     * The document name starts from the localized "new document" string passed through
     * createNewDocName. In UPDATE_PAGE mode it is replaced by the existing document's name when
     * that document is found.
     */
    public SinglePageColorSelectorPresenter(Context context, PictureTaken data, SinglePageModeSelectorCallback callback) {
        mContext = context;
        mDocPicture = data;
        mPageColorAdjustmentCallback = callback;
        mDocumentManager = new DocumentManager(mContext);
        mTagTable = (TagTable) TableRegister.get().getTable("tbl_tag");
        mUngroupedTag = mTagTable.getTagByName(mTagTable.getDefaultTagName(TagTable.DefaultTag.UNGROUPED));
        mDocumentTag = mTagTable.getTagByName(mTagTable.getDefaultTagName(TagTable.DefaultTag.DOCUMENT));

        mDocumentName = Utils.createNewDocName(mContext.getResources().getString(R.string.new_document));

        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.UPDATE_PAGE) {
            Document currentDoc = mDocumentManager.findDocument(DocCreatorCurrentState.getDocId());
            if (currentDoc != null)
                mDocumentName = currentDoc.getName();
        }
    }

    /**
     * PendingObjectManager.waitingForSaving is called with the picture id before the cropped image
     * is read. A null read makes load fail.
     */
    private boolean loadingPreviewImage() {
        PendingObjectManager.waitingForSaving(mDocPicture.getId());
        Bitmap croppedBmp = LocalStorageManager.get().readImage(mDocPicture.getCroppedImagePath());
        mPreviewImage = croppedBmp;
        return croppedBmp != null;
    }


    /**
     * On failure only onLoadingFailed is posted and the editor stays null, so the later editing
     * calls have no effect.
     */
    public void load() {

        if (!loadingPreviewImage()) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mPageColorAdjustmentCallback.onLoadingFailed();
                }
            });

            return;
        }

        mPageColorEditor = new PageColorEditor(mPreviewImage);
        Log.d(TAG, " init previewImage size " + Utils.toSizeString(mPreviewImage));
        HashMap<PageColorEditor.ColorMode, Bitmap> thumbnails = mPageColorEditor.buildThumbnailImages();
        ORIGINAL_PHOTO.setBitmap(thumbnails.get(PageColorEditor.ColorMode.ORIGINAL));
        ORIGINAL_PHOTO.setTitle(mContext.getResources().getString(R.string.page_color_adjustment_mode_title_original));
        LIGHTEN_PHOTO.setBitmap(thumbnails.get(PageColorEditor.ColorMode.LIGHTEN));
        LIGHTEN_PHOTO.setTitle(mContext.getResources().getString(R.string.page_color_adjustment_mode_title_lighten));
        GRAY_PHOTO.setBitmap(thumbnails.get(PageColorEditor.ColorMode.GRAY));
        GRAY_PHOTO.setTitle(mContext.getResources().getString(R.string.page_color_adjustment_mode_title_gray_mode));
        BW1_PHOTO.setBitmap(thumbnails.get(PageColorEditor.ColorMode.BW1));
        BW1_PHOTO.setTitle(mContext.getResources().getString(R.string.page_color_adjustment_mode_title_black_white1));
        BW2_PHOTO.setBitmap(thumbnails.get(PageColorEditor.ColorMode.BW2));
        BW2_PHOTO.setTitle(mContext.getResources().getString(R.string.page_color_adjustment_mode_title_black_white2));
        // This order (original, lighten, gray, BW1, BW2) is the list order passed to onReady.
        mPageColorModeItemList.add(ORIGINAL_PHOTO);
        mPageColorModeItemList.add(LIGHTEN_PHOTO);
        mPageColorModeItemList.add(GRAY_PHOTO);
        mPageColorModeItemList.add(BW1_PHOTO);
        mPageColorModeItemList.add(BW2_PHOTO);

        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                // With no stored value the default is BW1. valueOf throws if the stored string
                // does not name a PageColorMode constant. A constant not handled in the switch
                // leaves no item selected.
                String mode = PreferencesHelper.get().getString("KEY_FILTER_COLOR_SELECTED_OPTION", PreferencesConstants.PageColorMode.BW1.name());
                PreferencesConstants.PageColorMode selectedId = mode != null ? PreferencesConstants.PageColorMode.valueOf(mode) : PreferencesConstants.PageColorMode.ORIGINAL;
                switch (selectedId) {
                    case LIGHTEN:
                        selectMode(LIGHTEN_PHOTO);
                        break;
                    case ORIGINAL:
                        selectMode(ORIGINAL_PHOTO);
                        break;
                    case GRAY_MODE:
                        selectMode(GRAY_PHOTO);
                        break;
                    case BW1:
                        selectMode(BW1_PHOTO);
                        break;
                    case BW2:
                        selectMode(BW2_PHOTO);
                        break;
                }
                // selectMode runs inside this same runnable, so the editor has already switched
                // mode when onReady reads its preview. The onRefreshPreview that selectMode posts
                // is delivered after onReady.
                mPageColorAdjustmentCallback.onReady(mPageColorModeItemList, mPageColorEditor.getPreviewImage());
            }
        });
    }

    /**
     * Maps the selected item to its ColorMode by identity. An item that is not one of the five
     * fields changes nothing.
     */
    private void onItemSelected() {
        if (mPageColorEditor != null) {
            if (mModeItemSelected == ORIGINAL_PHOTO) {
                mPageColorEditor.change(PageColorEditor.ColorMode.ORIGINAL);
                refreshPreview(mPageColorEditor.getPreviewImage());
            }
            if (mModeItemSelected == GRAY_PHOTO) {
                mPageColorEditor.change(PageColorEditor.ColorMode.GRAY);
                refreshPreview(mPageColorEditor.getPreviewImage());
            }
            if (mModeItemSelected == BW1_PHOTO) {
                mPageColorEditor.change(PageColorEditor.ColorMode.BW1);
                refreshPreview(mPageColorEditor.getPreviewImage());
            }
            if (mModeItemSelected == BW2_PHOTO) {
                mPageColorEditor.change(PageColorEditor.ColorMode.BW2);
                refreshPreview(mPageColorEditor.getPreviewImage());
            }
            if (mModeItemSelected == LIGHTEN_PHOTO) {
                mPageColorEditor.change(PageColorEditor.ColorMode.LIGHTEN);
                refreshPreview(mPageColorEditor.getPreviewImage());
            }
        }
    }

    /**
     * Choosing the item that is already selected is a no-op: no re-render and no refresh.
     * Otherwise the old item is cleared before the new one is flagged, so at most one item stays
     * selected.
     */
    public void selectMode(PageColorModeItem modeItem) {
        if (mModeItemSelected != modeItem) {
            if (null != mModeItemSelected) mModeItemSelected.setSelected(false);
            mModeItemSelected = modeItem;
            modeItem.setSelected(true);
            onItemSelected();
        }
    }

    /**
     * The bitmap is captured when the call is made, not when the runnable runs.
     */
    private void refreshPreview(final Bitmap bitmap) {
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mPageColorAdjustmentCallback.onRefreshPreview(bitmap);
            }
        });
    }

    /**
     * Values outside 0..100 are ignored. Each slider method passes the editor's other two current
     * values, so only one setting changes. For example, adjustContrast(80) with brightness 40 and
     * detail 20 calls adjustBCSH(80, 40, 20).
     */
    public void adjustContrast(int value) {
        if (value >= 0 && value <= 100) {
            if (mPageColorEditor != null) {
                mPageColorEditor.adjustBCSH(value, mPageColorEditor.getBrightnessValue(), mPageColorEditor.getDetailValue());
                refreshPreview(mPageColorEditor.getPreviewImage());
            }
        }
    }

    /**
     * Contrast comes from getConstantValue and goes in the first adjustBCSH slot, so
     * adjustBrightness(70) with contrast 50 and detail 30 calls adjustBCSH(50, 70, 30).
     */
    public void adjustBrightness(int value) {
        if (value >= 0 && value <= 100) {
            if (mPageColorEditor != null) {
                mPageColorEditor.adjustBCSH(mPageColorEditor.getConstantValue(), value, mPageColorEditor.getDetailValue());
                refreshPreview(mPageColorEditor.getPreviewImage());
            }
        }
    }

    /**
     * Same pattern: detail is the third argument, and the current contrast and brightness are
     * kept.
     */
    public void adjustDetails(int value) {
        if (value >= 0 && value <= 100) {
            if (mPageColorEditor != null) {
                mPageColorEditor.adjustBCSH(mPageColorEditor.getConstantValue(), mPageColorEditor.getBrightnessValue(), value);
                refreshPreview(mPageColorEditor.getPreviewImage());
            }
        }
    }


    /**
     * The editor resets its own state; the view then gets the resulting preview.
     */
    public void reset() {
        if (mPageColorEditor != null) {
            mPageColorEditor.reset();
            refreshPreview(mPageColorEditor.getPreviewImage());
        }
    }

    /**
     * Rotation is applied in the editor with ROTATE_90_CLOCKWISE, so the turn is part of what
     * commit returns in save.
     */
    public void rotateLeft() {
        if (mPageColorEditor != null) {
            mPageColorEditor.rotate(PageColorEditor.RotateFlags.ROTATE_90_CLOCKWISE);
            refreshPreview(mPageColorEditor.getPreviewImage());
        }
    }

    /**
     * Only stored here; save writes it to a new document, or to an existing one when it differs.
     */
    public void editDocumentName(String name) {
        mDocumentName = name;
    }

    /**
     * In UPDATE_PAGE mode, returns the number of pages left in the picture's document after a
     * successful delete. It returns 0 when the page is missing, deletion fails, or in any other
     * mode, where the temp folder is cleared instead.
     */
    public int delete() {
        // delete this page

        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.UPDATE_PAGE) {
            Page page = mDocumentManager.getPage(mDocPicture.getPageId());
            if (page != null && mDocumentManager.deletePage(page)) {
                return mDocumentManager.countPageInDoc(mDocPicture.getDocId());
            }
        } else {
            LocalStorageManager.get().clearTmpFolder();
        }

        return 0;
    }

    /**
     * Returns false before load has created the editor. userId is used only when a new document is
     * created.
     */
    public boolean save(long userId) {
        if (mPageColorEditor != null) {

            if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.UPDATE_PAGE) {
                Page page = mDocumentManager.getPage(mDocPicture.getPageId());
                Document currentDoc = mDocumentManager.findDocument(mDocPicture.getDocId());

                if (page != null && currentDoc != null) {
                    // commit yields the final edited bitmap. An empty path from saveImageToFolder
                    // is treated as a failed write.
                    Bitmap modifiedData = mPageColorEditor.commit();
                    String modifiedDataPath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL, modifiedData);

                    if (modifiedDataPath.isEmpty()) {
                        return false;
                    }

                    page.setMixedImagePath(modifiedDataPath);

                    // Copies the page's existing cropped image and keeps its parent size. Only the
                    // corners (taken from the picture's region) and the image path change.
                    final PageRegion crop = mDocPicture.getPageRegion();
                    FloatingImage croppedImage = page.getCroppedImage().copy();
                    croppedImage.setParentHeight(page.getCroppedImage().getParentHeight());
                    croppedImage.setParentWidth(page.getCroppedImage().getParentWidth());
                    croppedImage.setTopLeft(convert(crop.getTopLeft()));
                    croppedImage.setTopRight(convert(crop.getTopRight()));
                    croppedImage.setBottomRight(convert(crop.getBottomRight()));
                    croppedImage.setBottomLeft(convert(crop.getBottomLeft()));
                    croppedImage.setImagePath(modifiedDataPath);
                    page.setCroppedImage(croppedImage);

                    // The document is renamed only when the name differs, which avoids needless
                    // updates.
                    if(!currentDoc.getName().equals(mDocumentName)) {
                        currentDoc.setName(mDocumentName);
                        mDocumentManager.updateDocument(currentDoc);
                    }

                    // The page is stored only if PageBuilder can rebuild it; otherwise save
                    // returns false. The new paths are already set on the in-memory page at that
                    // point.
                    if (PageBuilder.get().rebuildPage(page)) {
                        return mDocumentManager.updatePage(page);
                    }
                }
            } else {
                // For a new page, the thumbnail is built from the committed bitmap and both files
                // are written before either path is checked. If either write fails, the cropped
                // image file is deleted and save returns false.
                Bitmap modifiedData = mPageColorEditor.commit();
                String thumbnailPath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.THUMB, PageBuilder.get().buildThumbnailImage(modifiedData));
                String modifiedDataPath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL, modifiedData);

                if (modifiedDataPath.isEmpty() || thumbnailPath.isEmpty()) {
                    LocalStorageManager.get().deleteFile(mDocPicture.getCroppedImagePath());
                    return false;
                }

                Page scannedPage = new Page();
                scannedPage.setOriginalImagePath(mDocPicture.getOriginalImagePath());
                scannedPage.setMixedImagePath(modifiedDataPath);
                scannedPage.setThumbnailMixedImagePath(thumbnailPath);
                final PageRegion crop = mDocPicture.getPageRegion();

                // The new page's cropped image records the original picture's size as its parent
                // size, with the detected corners and the edited image's path.
                FloatingImage originalImage = new FloatingImage();
                originalImage.setParentHeight(mDocPicture.getOriginalHeight());
                originalImage.setParentWidth(mDocPicture.getOriginalWidth());
                originalImage.setTopLeft(convert(crop.getTopLeft()));
                originalImage.setTopRight(convert(crop.getTopRight()));
                originalImage.setBottomRight(convert(crop.getBottomRight()));
                originalImage.setBottomLeft(convert(crop.getBottomLeft()));
                originalImage.setImagePath(modifiedDataPath);
                scannedPage.setCroppedImage(originalImage);
                scannedPage.setDetectedRegion(crop);

                // Cleared after the files are saved and the page is built, but before it is
                // persisted, so a failure in the steps below still leaves the temp folder empty.
                LocalStorageManager.get().clearTmpFolder();


                // INSERT_NEW_DOC creates a document holding this page, and INSERT_NEW_PAGE adds
                // the page to the current document. Any other type falls through to false.
                if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_DOC) {
                    Document newDoc = new Document();
                    newDoc.setName(mDocumentName);

                    if (mDocumentTag == null) {
                        newDoc.addTagId(mUngroupedTag.getId());
                    } else {
                        newDoc.addTagId(mDocumentTag.getId());
                    }

                    return mDocumentManager.createDocument(newDoc, scannedPage, userId);
                } else if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_PAGE) {
                    return mDocumentManager.addPage(scannedPage, DocCreatorCurrentState.getDocId());
                }
            }
        }
        return false;
    }

    /**
     * Copies the integer coordinates of a PagePoint into an android Point.
     */
    private Point convert(PagePoint point) {
        return new Point(point.getX(), point.getY());
    }


    public String getDocumentName() {
        return mDocumentName;
    }

    public List<PageColorModeItem> getPageColorModeItemList() {
        return mPageColorModeItemList;
    }

    /**
     * Like the two getters below, returns 0 until load has created the editor.
     */
    public int getConstantValue() {
        if (mPageColorEditor != null) {
            return mPageColorEditor.getConstantValue();
        }
        return 0;
    }

    public int getSharpenedValue() {
        if (mPageColorEditor != null) {
            return mPageColorEditor.getDetailValue();
        }
        return 0;
    }

    public int getBrightnessValue() {
        if (mPageColorEditor != null) {
            return mPageColorEditor.getBrightnessValue();
        }
        return 0;
    }


    public PageColorModeItem getModeItemSelected() {
        return mModeItemSelected;
    }

    public PictureTaken getDocPicture() {
        return mDocPicture;
    }
}
