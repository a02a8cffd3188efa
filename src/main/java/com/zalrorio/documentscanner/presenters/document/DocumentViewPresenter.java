/*
 * Presents one document's pages to a screen through DocumentViewCallback and carries out the
 * actions on them: copy, move, delete, rename, save to gallery, size totals, PDF export and
 * sharing, password settings, and importing gallery images as new pages. load fills
 * currentDocument and a list of PageItem wrappers. Most other methods read that shared state, so
 * load must run first. Storage work goes through DocumentManager, LocalStorageManager and
 * PdfExporter. Progress from copy, move, import and the share step after export is posted to the
 * main looper through mMainThread. The view is told to redraw through notifyDataChanges.
 */
package com.zalrorio.documentscanner.presenters.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.core.PdfExporter;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.utils.FileAndroidUtils;
import com.zalrorio.documentscanner.utils.PreferencesConstants;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.document.DocumentItem;
import com.zalrorio.documentscanner.viewcallbacks.document.DocumentViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.document.PageItem;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.ShareFileCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DocumentViewPresenter {

    /**
     * Page count at which a copy or move is flagged as large to the PageCopyCallback: 499 pages
     * gives false, 500 or more gives true.
     */
    private final int NUMBER_OF_PAGES_FOR_SHOWING_DIALOG = 500;
    /**
     * Set by load and read by most later calls. reload, renameDocument, convert and
     * addPageFromImportGallery dereference it without a null check, so load must have run.
     */
    public Document currentDocument;
    private final String TAG = "DocumentViewPresenter";
    public Context context;
    private DocumentManager documentManager;
    /**
     * Page wrappers for currentDocument in the order DocumentManager sorts them by position.
     * Rebuilt from storage by load and reload, and handed out live by getListPageItems.
     */
    private List<PageItem> listPageItems;
    public DocumentViewCallback mViewCallback;
    /**
     * Handler on the main looper. Each progress and result callback in copy, move, import and the
     * share step after export is posted through it, so those callbacks run on the main thread
     * whatever thread called in.
     */
    public Handler mMainThread = new Handler(Looper.getMainLooper());

    public DocumentViewPresenter(Context context, DocumentViewCallback mViewCallback) {
        this.context = context;
        this.mViewCallback = mViewCallback;
        this.documentManager = new DocumentManager(context);
        this.listPageItems = new ArrayList<>();
    }

    /**
     * Replaces currentDocument with the stored record for documentId and rebuilds listPageItems
     * from that document's pages sorted by position. It clears the list first so entries are not
     * duplicated.
     */
    public void load(long documentId) {
        this.currentDocument = documentManager.findDocument(documentId);
        listPageItems.clear();
        for (Page page : documentManager.findAndSortPagesByPosition(documentId)) {
            listPageItems.add(new PageItem(page));
        }
    }

    /**
     * Rebuilds listPageItems from storage for the already loaded document, without reloading the
     * Document itself. Used after a delete so the list matches what remains.
     */
    public void reload() {
        listPageItems.clear();
        for (Page page : documentManager.findAndSortPagesByPosition(currentDocument.getId())) {
            listPageItems.add(new PageItem(page));
        }
    }

    /**
     * Unwraps the DocumentItem into its Document and delegates to the Document overload. A null
     * documentItem does nothing and fires no callback.
     */
    public void copy(List<PageItem> pageItems, DocumentItem documentItem, DocumentViewCallback.PageCopyCallback pageCopyCallback) {
        if (documentItem != null)
            copy(pageItems, (Document) documentItem.getDocument(), pageCopyCallback);
    }


    /**
     * Collects the Page of each item and hands them to DocumentManager.copyPages. Each
     * CopyCallback event is posted to the main thread and forwarded to pageCopyCallback with the
     * isLargeCopy flag. A null pageCopyCallback is allowed; events are then only logged.
     */
    public void copy(List<PageItem> pageItems, Document targetDocument, DocumentViewCallback.PageCopyCallback pageCopyCallback) {
        List<Page> listPages = new ArrayList<>();
        for (PageItem item : pageItems) {
            listPages.add(item.getPage());
        }
        // Fixed from the number of items passed in, before copying starts, so every forwarded
        // event carries the same value.
        boolean isLargeCopy = listPages.size() >= NUMBER_OF_PAGES_FOR_SHOWING_DIALOG;
        documentManager.copyPages(listPages, targetDocument, new DocumentManager.CopyCallback() {
            @Override
            public void onPrepared(int totalPages) {
                // Forwarded as onPagesCopyPrepare. totalPages comes from DocumentManager, not from
                // listPages.
                Log.d(TAG, "onPrepared " + totalPages);
                if (pageCopyCallback != null) {
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            pageCopyCallback.onPagesCopyPrepare(isLargeCopy, totalPages);
                        }
                    });
                }
            }

            @Override
            public void onCopiedFile(int copiedPageCount, int totalPage) {
                Log.d(TAG, "onCopiedFile copiedFileCount " + copiedPageCount);
                if (pageCopyCallback != null) {
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            pageCopyCallback.onPagesCopying(isLargeCopy, copiedPageCount);
                        }
                    });
                }

            }

            @Override
            public void onFinish() {
                Log.d(TAG, " onFinish ");
                if (pageCopyCallback != null) {
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            pageCopyCallback.onPagesCopySuccess(isLargeCopy);
                        }
                    });
                }

            }

            @Override
            public void onFailed() {
                Log.d(TAG, " onFailed ");
                if (pageCopyCallback != null) {
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            pageCopyCallback.onPagesCopyFailed(isLargeCopy);
                        }
                    });

                }
            }
        });

    }

    /**
     * Same event forwarding as copy, but runs DocumentManager.movePages. Events still arrive
     * through the PageCopyCallback copy methods, because both operations share
     * DocumentManager.CopyCallback.
     */
    public void move(List<PageItem> pageItems, Document targetDocument, DocumentViewCallback.PageCopyCallback pageCopyCallback) {

        List<Page> listPages = new ArrayList<>();
        for (PageItem item : pageItems) {
            listPages.add(item.getPage());
        }
        // Moves of at least NUMBER_OF_PAGES_FOR_SHOWING_DIALOG pages are flagged as large for the callback.
        boolean isLargeCopy = listPages.size() >= NUMBER_OF_PAGES_FOR_SHOWING_DIALOG;
        documentManager.movePages(listPages, targetDocument, new DocumentManager.CopyCallback() {
            @Override
            public void onPrepared(int totalPages) {
                Log.d(TAG, "onPrepared " + totalPages);
                if (pageCopyCallback != null) {
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            pageCopyCallback.onPagesCopyPrepare(isLargeCopy, totalPages);
                        }
                    });
                }
            }

            @Override
            public void onCopiedFile(int copiedPageCount, int totalPages) {
                Log.d(TAG, "onCopiedFile copiedFileCount " + copiedPageCount);
                if (pageCopyCallback != null) {
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            pageCopyCallback.onPagesCopying(isLargeCopy, copiedPageCount);
                        }
                    });
                }
            }

            @Override
            public void onFinish() {
                Log.d(TAG, " onFinish ");
                if (pageCopyCallback != null) {
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            pageCopyCallback.onPagesCopySuccess(isLargeCopy);
                        }
                    });
                }
            }

            @Override
            public void onFailed() {
                Log.d(TAG, " onFailed ");
                if (pageCopyCallback != null) {
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            pageCopyCallback.onPagesCopyFailed(isLargeCopy);
                        }
                    });

                }
            }
        });

    }

    /**
     * Deletes the pages through DocumentManager, then reloads the list from storage before
     * notifying the view. The view therefore redraws only after listPageItems no longer holds the
     * deleted pages.
     */
    public void delete(List<PageItem> pageItems) {
        List<Page> listPages = new ArrayList<>();
        for (PageItem item : pageItems) {
            listPages.add(item.getPage());
        }
        documentManager.deletePages(listPages);
        reload();
        notifyDataChanges();
    }

    /**
     * Changes the in-memory document before persisting it, so currentDocument shows the new name
     * even if updateDocument reports failure. The boolean result is not checked.
     */
    public void renameDocument(String newName) {
        currentDocument.setName(newName);
        documentManager.updateDocument(currentDocument);
        notifyDataChanges();
    }

    public Document findDocument(long documentId) {
        return documentManager.findDocument(documentId);
    }

    /**
     * Returns a new list of the items whose selection flag is set, in list order, so callers can
     * change it without touching listPageItems. Returns an empty list when nothing is selected.
     */
    public List<PageItem> getSelectedItems() {
        List<PageItem> selectedItems = new ArrayList<>();
        for (PageItem item : listPageItems) {
            if (item.isSelected())
                selectedItems.add(item);
        }
        return selectedItems;
    }

    /**
     * Builds the whole selected list just to count it, so each call scans every page.
     */
    public int countSelected() {
        return getSelectedItems().size();
    }

    /**
     * Returns the live list, not a copy. It is cleared and refilled in place by load and reload.
     */
    public List<PageItem> getListPageItems() {
        return this.listPageItems;
    }

    /**
     * A missing view callback is tolerated; the refresh is then skipped.
     */
    public void notifyDataChanges() {
        if (this.mViewCallback != null)
            this.mViewCallback.onRefresh();
    }

    public Document getCurrentDocument() {
        return currentDocument;
    }

    /**
     * Uses each selected page's mixed image file, not the original or cropped one. The toast
     * appears only on onActionComplete. Progress and errors reported by the utility are ignored,
     * and exceptions thrown by the call are only printed.
     */
    public void saveToGallery() {
        List<File> listSelectedFiles = new ArrayList<>();
        for (PageItem item : getSelectedItems()) {
            listSelectedFiles.add(new File(item.getPage().getMixedImagePath()));
        }
        try {
            Utils.saveFileToGallery(listSelectedFiles, context, new FileAndroidUtils.OnProgressUpdate() {

                @Override
                public void onActionComplete() {
                    Log.d("saveToGallery", "saveToGallery");
                    Toast.makeText(context, R.string.save_completed, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onProgressUpdate(int percentage, long timeLeft) {
                }

                @Override
                public void onActionError(String message) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selected pages only: builds the mixed image files, gets their size from
     * FileAndroidUtils.calculatorSizeListDocument, and returns the text produced by
     * Utils.convertSizeToByte.
     */
    public String calculatorSizeListSelected() {
        List<File> listSelectedFiles = new ArrayList<>();
        for (PageItem item : getSelectedItems()) {
            listSelectedFiles.add(new File(item.getPage().getMixedImagePath()));
        }
        return Utils.convertSizeToByte(FileAndroidUtils.calculatorSizeListDocument(listSelectedFiles));
    }

    /**
     * Same as calculatorSizeListSelected, but over every page in listPageItems.
     */
    public String calculatorSizeDoc() {
        List<File> listSelectedFiles = new ArrayList<>();
        for (PageItem item : this.listPageItems) {
            listSelectedFiles.add(new File(item.getPage().getMixedImagePath()));
        }
        return Utils.convertSizeToByte(FileAndroidUtils.calculatorSizeListDocument(listSelectedFiles));
    }

    /**
     * Exports every page as one PDF into the EXPORT folder, then passes the produced files to
     * shareFileCallback. View progress methods are called directly on whatever thread PdfExporter
     * reports on. Only the share hand-off is posted to the main looper.
     */
    public void savePdfFile(ShareFileCallback shareFileCallback, String watermark) {
        String exportFolderPath = LocalStorageManager.get().getFolderPath(LocalStorageManager.Folder.EXPORT);
        PdfExporter pdfExporter = new PdfExporter(context, new PdfExporter.PdfExportCallback() {

            @Override
            public void onPdfExportStarted(int totalGeneratedPdfFiles) {
                mViewCallback.onPdfExportStarted(totalGeneratedPdfFiles);
            }

            @Override
            public void onPdfExportingUpdate(int processedFileNumber) {
                mViewCallback.onPdfExportingUpdate(processedFileNumber);
            }

            @Override
            public void onPdfExportSuccess(List<PdfExporter.PdfInfo> listExportedPDFFiles) {
                // The list of File objects is built here, before posting, so the Runnable captures
                // a ready list.
                mViewCallback.onPdfExportSuccess(listExportedPDFFiles);
                List<File> listSelectedFiles = new ArrayList<>();
                for (PdfExporter.PdfInfo item : listExportedPDFFiles) {
                    listSelectedFiles.add(new File(item.getPath()));
                }
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        shareFileCallback.onSharingFile(listSelectedFiles, ShareFileCallback.Type.PDF);
                    }
                });
            }

            @Override
            public void onPdfExportFailed(String error) {
                mViewCallback.onPdfExportFailed(error);
            }
        });
        // One Entity holds all pages, so one PDF is produced for the whole document.
        List<PdfExporter.Entity> listFileConverts = new ArrayList<>();
        PdfExporter.Entity entity = convert(listPageItems);
        // PDF settings are copied only when a document is loaded and has PDFSettings. Otherwise
        // the entity keeps the defaults PdfExporter.Entity was built with. The author mark is
        // taken from the Authentication singleton, not from the document.
        if (this.currentDocument != null && this.currentDocument.getPDFSettings() != null) {
            entity.setPassword(this.currentDocument.getPDFSettings().getPassword());
            entity.setEnableMargin(this.currentDocument.getPDFSettings().isEnablePageMargin());
            entity.setAuthorMark(Authentication.getInstance().isEnableToAddPdfAuthorMark());
            entity.setPageOrientation(this.currentDocument.getPDFSettings().getPageOrientation());
            entity.setPageSize(this.currentDocument.getPDFSettings().getPageSizeSelected());
        }
        listFileConverts.add(entity);
        // A null or empty watermark leaves the exporter without watermark text, so only a
        // non-empty string is applied.
        if ((watermark != null) && (!watermark.isEmpty()))
            pdfExporter.setWatermarkText(watermark);
        pdfExporter.processDocument(new File(exportFolderPath), listFileConverts);
    }

    /**
     * An empty watermark is passed, so no watermark is applied to shared selected pages.
     */
    public void shareSelectedPages(ShareFileCallback shareFileCallback, ShareFileCallback.Type fileType) throws IOException {
        sharePages(shareFileCallback, fileType, "", getSelectedItems());
    }

    public void shareAllPages(ShareFileCallback shareFileCallback, ShareFileCallback.Type fileType, String watermark) throws IOException {
        sharePages(shareFileCallback, fileType, watermark, listPageItems);
    }

    /**
     * IMAGE zips the pages' mixed images and shares the zip at once on the calling thread. PDF
     * exports the pages through PdfExporter and shares the result from a main-thread post once
     * export succeeds. The two checks are independent ifs, so any other type value does nothing.
     */
    private void sharePages(ShareFileCallback shareFileCallback, ShareFileCallback.Type fileType, String watermark, List<PageItem> pageItems) throws IOException {
        if (fileType == ShareFileCallback.Type.IMAGE) {
            List<File> listSelectedFiles = new ArrayList<>();
            List<File> files = new ArrayList<>();
            for (PageItem item : pageItems) {
                files.add(new File(item.getPage().getMixedImagePath()));
            }
            String tempFolder = LocalStorageManager.get().getTempFolder();
            // The zip is named after the document in the temp folder. For a document named
            // Receipts this is <tempFolder>/Receipts.zip, so a second share of the same document
            // targets the same path.
            File zipFile = new File(tempFolder + File.separator + this.currentDocument.getName() + ".zip");
            FileAndroidUtils.zipAction(files, zipFile);
            listSelectedFiles.add(zipFile);
            shareFileCallback.onSharingFile(listSelectedFiles, ShareFileCallback.Type.IMAGE);
        }
        if (fileType == ShareFileCallback.Type.PDF) {
            PdfExporter pdfExporter = new PdfExporter(context, new PdfExporter.PdfExportCallback() {

                @Override
                public void onPdfExportStarted(int totalGeneratedPdfFiles) {
                    mViewCallback.onPdfExportStarted(totalGeneratedPdfFiles);
                }

                @Override
                public void onPdfExportingUpdate(int processedFileNumber) {
                    mViewCallback.onPdfExportingUpdate(processedFileNumber);
                }

                @Override
                public void onPdfExportSuccess(List<PdfExporter.PdfInfo> listExportedPDFFiles) {
                    mViewCallback.onPdfExportSuccess(listExportedPDFFiles);
                    List<File> listSelectedFiles = new ArrayList<>();
                    for (PdfExporter.PdfInfo item : listExportedPDFFiles) {
                        listSelectedFiles.add(new File(item.getPath()));
                    }
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            shareFileCallback.onSharingFile(listSelectedFiles, ShareFileCallback.Type.PDF);
                        }
                    });
                }

                @Override
                public void onPdfExportFailed(String error) {
                    mViewCallback.onPdfExportFailed(error);
                }
            });
            // Same watermark rule as savePdfFile, applied before the entity is built.
            if ((watermark != null) && (!watermark.isEmpty()))
                pdfExporter.setWatermarkText(watermark);
            List<PdfExporter.Entity> listFileConverts = new ArrayList<>();
            PdfExporter.Entity entity = convert(pageItems);

            if (this.currentDocument != null && this.currentDocument.getPDFSettings() != null) {
                entity.setPassword(this.currentDocument.getPDFSettings().getPassword());
                entity.setAuthorMark(Authentication.getInstance().isEnableToAddPdfAuthorMark());
                entity.setEnableMargin(this.currentDocument.getPDFSettings().isEnablePageMargin());
                entity.setPageOrientation(this.currentDocument.getPDFSettings().getPageOrientation());
                entity.setPageSize(this.currentDocument.getPDFSettings().getPageSizeSelected());
            }
            listFileConverts.add(entity);
            // Unlike savePdfFile, no export folder is passed, so PdfExporter picks the
            // destination.
            pdfExporter.processDocument(listFileConverts);
        }
    }

    /**
     * Shares every page without a watermark by passing an empty string to the three-argument
     * overload.
     */
    public void shareAllPages(ShareFileCallback shareFileCallback, ShareFileCallback.Type fileType) throws IOException {
        shareAllPages(shareFileCallback, fileType, "");
    }

    /**
     * Progress contract for addPageFromImportGallery. isCancelled is polled on the working thread
     * before each image. Every other method is delivered through posts to the main looper.
     */
    public interface BuildDocFromListImagePathCallback {
        void onProcess(int processed, int total);

        void onDone(Document document);

        void onFailed();

        void onPrepared(int total);

        boolean isCancelled();

        void onCancelled();
    }

    /**
     * Builds one Page per image path in order. Stops on cancellation or on the first image that
     * cannot be read or built, and deletes the files of the pages built so far. Pages are written
     * to the document only after all images succeed, so a partial import adds nothing. Example:
     * with three paths where the second fails, the first page's files are deleted, onFailed is
     * posted, and the document is unchanged.
     */
    public void addPageFromImportGallery(List<String> listImportImages, boolean isAutoCrop, PreferencesConstants.PageColorMode pageColorMode, BuildDocFromListImagePathCallback callback) {
        int total = listImportImages.size();
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                callback.onPrepared(total);
            }
        });
        List<Page> pages = new ArrayList<>();
        for (String path : listImportImages) {
            // Checked only before each image starts, so a cancel during the last image still lets
            // the import finish and call onDone.
            if (callback.isCancelled()) {
                // Removes the original, mixed and, if present, cropped image files of every page
                // already built in this run.
                for (Page page : pages) {
                    LocalStorageManager.get().deleteFile(page.getOriginalImagePath());
                    LocalStorageManager.get().deleteFile(page.getMixedImagePath());
                    if (page.getCroppedImage() != null)
                        LocalStorageManager.get().deleteFile(page.getCroppedImage().getImagePath());
                }
                this.mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCancelled();
                    }
                });
                return;
            }
            Bitmap scanBitmap = LocalStorageManager.get().readImage(path);
            // A null bitmap skips buildPage, and both that and a null buildPage result lead to the
            // failure branch below.
            Page page = scanBitmap == null ? null : PageBuilder.get().buildPage(scanBitmap, isAutoCrop, pageColorMode);
            if (page == null) {
                for (Page builtPage : pages) {
                    LocalStorageManager.get().deleteFile(builtPage.getOriginalImagePath());
                    LocalStorageManager.get().deleteFile(builtPage.getMixedImagePath());
                    if (builtPage.getCroppedImage() != null)
                        LocalStorageManager.get().deleteFile(builtPage.getCroppedImage().getImagePath());
                }
                this.mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed();
                    }
                });
                return;
            }
            pages.add(page);
            this.mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    // pages.size() is read when the Runnable runs on the main thread, not when it
                    // is posted, so the reported count is the list size at that moment.
                    callback.onProcess(pages.size(), total);
                }
            });

        }
        // Each page is added under the loaded document's id in import order. load then re-reads
        // the document and rebuilds listPageItems, so the list includes the new pages.
        for (Page item : pages) {
            documentManager.addPage(item, currentDocument.getId());
        }
        load(currentDocument.getId());
        this.mMainThread.post(new Runnable() {
            @Override
            public void run() {
                callback.onDone(currentDocument);
            }
        });

    }

    /**
     * Wraps the items' mixed image paths, in list order, into one PdfExporter.Entity titled with
     * the current document's name.
     */
    private PdfExporter.Entity convert(List<PageItem> listSelectedPages) {
        List<String> imagePaths = new ArrayList<>();
        for (PageItem item : listSelectedPages) {
            imagePaths.add(item.getPage().getMixedImagePath());
        }
        return new PdfExporter.Entity(this.currentDocument.getName(), imagePaths);
    }

    /**
     * True only when a document is loaded, it has PDFSettings, and those settings do not report
     * the password as unset.
     */
    public boolean isPdfPasswordSet() {
        if (this.currentDocument == null) {
            return false;
        }
        return (this.currentDocument.getPDFSettings() != null && !this.currentDocument.getPDFSettings().isPdfPasswordNotSet());
    }

    /**
     * Returns false when no document is loaded; otherwise the result of persisting it. Also
     * returns false when PDF settings are missing.
     */
    public boolean savePdfPassword(String newPassword) {
        if (this.currentDocument == null || this.currentDocument.getPDFSettings() == null)
            return false;
        this.currentDocument.getPDFSettings().setPassword(newPassword);
        return this.documentManager.updateDocument(this.currentDocument);
    }

    /**
     * Clears the password by storing an empty string and returns the result of persisting the
     * document. Returns false when no document is loaded.
     */
    public boolean clearPdfPassword() {
        if (this.currentDocument == null)
            return false;
        this.currentDocument.getPDFSettings().setPassword("");
        return this.documentManager.updateDocument(this.currentDocument);
    }
}
