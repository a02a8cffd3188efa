/*
 * Holds the captured card pictures for one collage preview and turns them into document pages:
 * either an ID card (front and back) or a passport (front only), as chosen by which load overload
 * ran last. The load methods and updateCard store the cards, read the collage preview from local
 * storage and push it to the view. The watermark methods keep a cached watermarked bitmap whose
 * presence is the watermark state that buildPage and updateCard check. save builds one page per
 * card, collage first, and hands them to DocumentManager as a new document or added pages,
 * depending on DocCreatorCurrentState. Every view callback is posted to the main looper, whichever
 * thread called.
 */
package com.zalrorio.documentscanner.presenters.document;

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
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.document.IDCardTabHandlerViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.document.PreviewCollageViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.garterix.lib.page.detection.PagePoint;
import com.garterix.lib.page.detection.PageRegion;

import java.util.ArrayList;
import java.util.List;

public class IDCardPreviewCollagePresenter {
    private Context mContext;
    /**
     * Watermarked collage bitmap shown in the preview; non-null is what isWatermarkSet reports,
     * and removeWaterMarkToIDCard clears it.
     */
    public Bitmap mIdCardSetWaterMark = null;
    private DocumentManager mDocumentManager;
    public PreviewCollageViewCallback mIDCardPreviewCollageViewCallback;
    private String mDocumentName;
    private Handler mMainThread;
    private PictureTaken mFontCard;
    /**
     * Set only by the three-card load and the ID card branch of updateCard; the passport paths
     * never touch it.
     */
    private PictureTaken mBackCard;
    private PictureTaken mCollageCard;
    /**
     * Chooses which cards are waited on, saved and compared in updateCard; only the load overloads
     * change it.
     */
    private IDCardTabHandlerViewCallback.Type mType;
    private TagTable mTagTable;
    private Tag mUngroupedTag;
    private Tag mIDCardTag;
    /**
     * Last watermark text applied; removeWaterMarkToIDCard keeps it, so buildPage reuses it if a
     * watermark is set again.
     */
    private String mWaterMarkName;

    public IDCardPreviewCollagePresenter(Context context, PreviewCollageViewCallback callback) {
        this.mMainThread = new Handler(Looper.getMainLooper());
        this.mType = IDCardTabHandlerViewCallback.Type.ID_CARD;
        this.mWaterMarkName = "";
        this.mIDCardPreviewCollageViewCallback = callback;
        this.mContext = context;
        this.mDocumentManager = new DocumentManager(this.mContext);
        this.mDocumentName = Utils.createNewDocName(context.getResources().getString(R.string.id_card));
        // The table is looked up by name, and the cast throws ClassCastException if that entry is
        // not a TagTable.
        this.mTagTable = TagTable.class.cast(TableRegister.get().getTable("tbl_tag"));
        this.mUngroupedTag = this.mTagTable.getTagByName(this.mTagTable.getDefaultTagName(TagTable.DefaultTag.UNGROUPED));
        // May be null if no ID card tag exists, in which case save tags the document as ungrouped
        // instead.
        this.mIDCardTag = this.mTagTable.getTagByName(this.mTagTable.getDefaultTagName(TagTable.DefaultTag.ID_CARD));
    }

    /**
     * Every argument must be non-null, since the log line calls getPageRegion on each before
     * anything is stored.
     */
    public void load(final PictureTaken fontCard, final PictureTaken backCard, final PictureTaken idCard) {
        Log.d("PreviewCollagePresenter", "fontCard " + fontCard.getPageRegion() + " backCard " + backCard.getPageRegion() + " idCard " + idCard.getPageRegion());
        this.mFontCard = fontCard;
        this.mBackCard = backCard;
        this.mCollageCard = idCard;
        this.mType = IDCardTabHandlerViewCallback.Type.ID_CARD;
        // The image is read on the calling thread; only the view refresh goes through the
        // main-thread handler.
        final Bitmap readImage = LocalStorageManager.get().readImage(idCard.getPreviewImagePath());
        this.mMainThread.post(new Runnable() {
            public void run() {
                IDCardPreviewCollagePresenter.this.mIDCardPreviewCollageViewCallback.onRefreshPreview(readImage);
            }
        });
    }

    /**
     * Passport variant: stores front and collage only, leaving any earlier back card in place.
     */
    public void load(PictureTaken fontCard, PictureTaken idCard) {
        this.mFontCard = fontCard;
        this.mCollageCard = idCard;
        this.mType = IDCardTabHandlerViewCallback.Type.PASSPORT;
        final Bitmap readImage = LocalStorageManager.get().readImage(idCard.getPreviewImagePath());
        this.mMainThread.post(new Runnable() {
            public void run() {
                IDCardPreviewCollagePresenter.this.mIDCardPreviewCollageViewCallback.onRefreshPreview(readImage);
            }
        });
    }

    /**
     * The bitmap is rebuilt only when no watermark is cached or the text differs; for example,
     * applying "A" twice builds once and then just reposts the cached bitmap, while switching to
     * "B" rebuilds. The stamp goes on the collage's cropped image, not its preview image.
     */
    public void addWaterMarkToIDCard(final String waterMarkText) {
        if (!isWatermarkSet() || !this.mWaterMarkName.equals(waterMarkText)) {
            this.mWaterMarkName = waterMarkText;
            Bitmap readImage = LocalStorageManager.get().readImage(getCollageCard().getCroppedImagePath());
            if (readImage == null) {
                // If the cropped image cannot be read, nothing is posted and the previous
                // watermark state stays.
                return;
            } else {
                this.mIdCardSetWaterMark = PageBuilder.get().addWaterMark(readImage, waterMarkText);
            }
        }
        this.mMainThread.post(new Runnable() {
            public void run() {
                IDCardPreviewCollagePresenter.this.mIDCardPreviewCollageViewCallback.onRefreshPreview(IDCardPreviewCollagePresenter.this.mIdCardSetWaterMark);
            }
        });
    }

    /**
     * Shows the plain cropped collage again; because the cache is nulled, save will write the
     * collage page without a watermark.
     */
    public void removeWaterMarkToIDCard() {
        this.mIdCardSetWaterMark = null;
        final Bitmap readImage = LocalStorageManager.get().readImage(getCollageCard().getCroppedImagePath());
        this.mMainThread.post(new Runnable() {
            public void run() {
                IDCardPreviewCollagePresenter.this.mIDCardPreviewCollageViewCallback.onRefreshPreview(readImage);
            }
        });
    }

    public String getWaterMarkName() {
        return this.mWaterMarkName;
    }

    public boolean isWatermarkSet() {
        return this.mIdCardSetWaterMark != null;
    }

    /**
     * Passes the ids of the source pictures to PendingObjectManager before any page is built:
     * front and back for an ID card, front alone otherwise. The collage card is never included.
     */
    private void waitingForSavingOriginalImage() {
        if (this.mType == IDCardTabHandlerViewCallback.Type.ID_CARD) {
            PendingObjectManager.waitingForSaving(this.mFontCard.getId());
            PendingObjectManager.waitingForSaving(this.mBackCard.getId());
            return;
        }
        PendingObjectManager.waitingForSaving(this.mFontCard.getId());
    }

    /**
     * Pages are built in card order and any failure stops the save at that card with onSaveFailed.
     * Success needs the current creator state to be a new document or new pages and the manager
     * call to return true.
     */
    public void save() {
        waitingForSavingOriginalImage();
        Document document = new Document();
        document.setName(this.mDocumentName);
        // Falls back to the default ungrouped tag when the ID card tag was not found at
        // construction.
        if (this.mIDCardTag == null) {
            document.addTagId(this.mUngroupedTag.getId());
        } else {
            document.addTagId(this.mIDCardTag.getId());
        }
        List<Page> pages = new ArrayList();
        ArrayList<PictureTaken> cards = new ArrayList();
        // The collage is added first so it becomes the first page; an ID card save yields three
        // pages, a passport save two.
        cards.add(this.mCollageCard);
        if (this.mType == IDCardTabHandlerViewCallback.Type.ID_CARD) {
            cards.add(this.mFontCard);
            cards.add(this.mBackCard);
        } else {
            cards.add(this.mFontCard);
        }
        for (PictureTaken card : cards) {
            Page page = buildPage(card);
            if (page == null) {
                LocalStorageManager.get().clearTmpFolder();
                this.mMainThread.post(new Runnable() {
                    public void run() {
                        IDCardPreviewCollagePresenter.this.mIDCardPreviewCollageViewCallback.onSaveFailed();
                    }
                });
                return;
            }
            pages.add(page);
        }
        // Stays false when the creator state is neither new document nor new page, which ends in
        // onSaveFailed.
        boolean createDocument = false;
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_DOC) {
            createDocument = this.mDocumentManager.createDocument(document, pages, DocCreatorCurrentState.getCurrentFolderId());
        }
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_PAGE) {
            createDocument = this.mDocumentManager.addPages(pages, DocCreatorCurrentState.getDocId());
        }
        // The temporary folder is cleared only on success or on a page build failure, not when the
        // manager call returns false.
        if (createDocument) {
            LocalStorageManager.get().clearTmpFolder();
            this.mMainThread.post(new Runnable() {
                public void run() {
                    IDCardPreviewCollagePresenter.this.mIDCardPreviewCollageViewCallback.onSaveDone();
                }
            });
            return;
        }
        this.mMainThread.post(new Runnable() {
            public void run() {
                IDCardPreviewCollagePresenter.this.mIDCardPreviewCollageViewCallback.onSaveFailed();
            }
        });
    }

    public void setDocumentName(String documentName) {
        this.mDocumentName = documentName;
    }

    public PictureTaken getFontCard() {
        return this.mFontCard;
    }

    public PictureTaken getBackCard() {
        return this.mBackCard;
    }

    public PictureTaken getCollageCard() {
        return this.mCollageCard;
    }

    /**
     * Saves the card's cropped image as a SMALL copy, which becomes the floating image path. For
     * the collage with a watermark set, a separate watermarked SMALL copy and its thumbnail form
     * the mixed image. Otherwise the mixed path is the same file and the thumbnail comes from the
     * plain image. Returns null after deleting the original and both saved files when either path
     * is empty.
     */
    private Page buildPage(PictureTaken pictureTaken) {
        Bitmap readImage = LocalStorageManager.get().readImage(pictureTaken.getCroppedImagePath());
        Page page = new Page();
        String imagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL, readImage);
        String mixedImagePath;
        // Only the collage page carries the watermark; the cropped image stays clean.
        if (isWatermarkSet() && pictureTaken == this.mCollageCard) {
            Bitmap addWaterMark = PageBuilder.get().addWaterMark(readImage, this.mWaterMarkName);
            String thumbnailImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.THUMB, PageBuilder.get().buildThumbnailImage(addWaterMark));
            mixedImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SMALL, addWaterMark);
            page.setThumbnailMixedImagePath(thumbnailImagePath);
            page.setWatermarkText(this.mWaterMarkName);
        } else {
            page.setThumbnailMixedImagePath(LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.THUMB, PageBuilder.get().buildThumbnailImage(readImage)));
            mixedImagePath = imagePath;
        }
        // An empty path from saveImageToFolder is treated as a failed write for this card.
        if (imagePath.isEmpty() || mixedImagePath.isEmpty()) {
            LocalStorageManager.get().deleteFile(pictureTaken.getOriginalImagePath());
            LocalStorageManager.get().deleteFile(imagePath);
            LocalStorageManager.get().deleteFile(mixedImagePath);
            return null;
        }
        // The original path is recorded as is; the page refers to the original file rather than a
        // copy of it.
        page.setOriginalImagePath(pictureTaken.getOriginalImagePath());
        page.setMixedImagePath(mixedImagePath);
        // The detected corners are stored with the original width and height, so they stay in
        // original-image coordinates.
        PageRegion pageRegion = pictureTaken.getPageRegion();
        FloatingImage floatingImage = new FloatingImage();
        floatingImage.setParentHeight(pictureTaken.getOriginalHeight());
        floatingImage.setParentWidth(pictureTaken.getOriginalWidth());
        floatingImage.setTopLeft(convert(pageRegion.getTopLeft()));
        floatingImage.setTopRight(convert(pageRegion.getTopRight()));
        floatingImage.setBottomRight(convert(pageRegion.getBottomRight()));
        floatingImage.setBottomLeft(convert(pageRegion.getBottomLeft()));
        floatingImage.setImagePath(imagePath);
        page.setCroppedImage(floatingImage);
        page.setDetectedRegion(pictureTaken.getPageRegion());
        return page;
    }

    /**
     * Copies the corner coordinates into an Android Point, which takes int x and y.
     */
    private Point convert(PagePoint pagePoint) {
        return new Point(pagePoint.getX(), pagePoint.getY());
    }

    /**
     * Compares detected regions with equals; true if either front or back differs from the stored
     * card. Needs the stored front and back cards to be set.
     */
    public boolean isChanged(PictureTaken front, PictureTaken back) {
        return !front.getPageRegion().equals(getFontCard().getPageRegion()) || !back.getPageRegion().equals(getBackCard().getPageRegion());
    }

    /**
     * Passport check: only the front region is compared.
     */
    public boolean isChanged(PictureTaken pictureTaken) {
        return !pictureTaken.getPageRegion().equals(getFontCard().getPageRegion());
    }

    /**
     * Expects the front at index 0 and, for an ID card, the back at index 1. When no region
     * changed nothing is rebuilt or posted. A changed card rebuilds the collage and restamps any
     * active watermark on the new preview image, replacing the cached bitmap.
     */
    public void updateCard(List<PictureTaken> list) {
        Bitmap readImage;
        if (this.mType == IDCardTabHandlerViewCallback.Type.ID_CARD) {
            PictureTaken front = list.get(0);
            PictureTaken back = list.get(1);
            if (isChanged(front, back)) {
                this.mFontCard = front;
                this.mBackCard = back;
                this.mCollageCard = IDCardTabHandlerPresenter.buildIDCardPage(this.mFontCard, this.mBackCard);
                readImage = LocalStorageManager.get().readImage(this.mCollageCard.getPreviewImagePath());
                final Bitmap bitmap;
                if (isWatermarkSet()) {
                    bitmap = PageBuilder.get().addWaterMark(readImage, this.mWaterMarkName);
                    this.mIdCardSetWaterMark = bitmap;
                } else {
                    bitmap = readImage;
                }
                this.mMainThread.post(new Runnable() {
                    public void run() {
                        IDCardPreviewCollagePresenter.this.mIDCardPreviewCollageViewCallback.onRefreshPreview(bitmap);
                    }
                });
            }
        }
        // A separate check rather than an else, but since the ID card branch never changes mType,
        // at most one branch runs per call.
        if (this.mType == IDCardTabHandlerViewCallback.Type.PASSPORT) {
            PictureTaken front = list.get(0);
            if (isChanged(front)) {
                this.mFontCard = front;
                this.mCollageCard = IDCardTabHandlerPresenter.buildPassportPage(this.mFontCard);
                readImage = LocalStorageManager.get().readImage(this.mCollageCard.getPreviewImagePath());
                final Bitmap bitmap;
                if (isWatermarkSet()) {
                    bitmap = PageBuilder.get().addWaterMark(readImage, this.mWaterMarkName);
                    this.mIdCardSetWaterMark = bitmap;
                } else {
                    bitmap = readImage;
                }
                this.mMainThread.post(new Runnable() {
                    public void run() {
                        IDCardPreviewCollagePresenter.this.mIDCardPreviewCollageViewCallback.onRefreshPreview(bitmap);
                    }
                });
            }
        }
    }

    public String getDocumentName() {
        return this.mDocumentName;
    }

    public IDCardTabHandlerViewCallback.Type getType() {
        return this.mType;
    }
}
