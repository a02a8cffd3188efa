/*
 * Turns camera pictures or gallery image files into Page objects through PageBuilder, then saves
 * them through DocumentManager, either as a new document with a default tag or as pages added to
 * an existing one. create sets the shared instance and get returns it, so get returns null until
 * create has run. The gallery methods do their heavy work on the calling thread and post each
 * callback to the main thread. When building or saving fails, the image files written for pages
 * built so far are deleted before failure is reported.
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
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.model.entities.Tag;
import com.zalrorio.documentscanner.utils.PreferencesConstants;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.garterix.lib.page.detection.PagePoint;

import java.util.ArrayList;
import java.util.List;

public class DocBuilder {
    /**
     * Bound to the main looper, so every callback from the import methods runs on the UI thread
     * while the import itself keeps running on the caller's thread.
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
    /**
     * Replaced on each call to create and null before the first one.
     */
    private static DocBuilder INSTANCE;
    public final DocumentManager mDocumentManager;
    /**
     * The cast requires the registry entry named "tbl_tag" to be a TagTable; any other type throws
     * ClassCastException when the instance is built.
     */
    private final TagTable mTagTable = (TagTable)TableRegister.get().getTable("tbl_tag");
    /**
     * Looked up once here and used as the fallback whenever a requested default tag cannot be
     * found by name.
     */
    private final Tag mUngroupedTag;
    /**
     * Only used to read the localized base name for documents created from gallery imports.
     */
    private Context mContext;

    private DocBuilder(Context context) {
        this.mContext = context;
        this.mDocumentManager = new DocumentManager(context);
        this.mUngroupedTag = this.mTagTable.getTagByName(this.mTagTable.getDefaultTagName(TagTable.DefaultTag.UNGROUPED));
    }

    /**
     * Must run before any call to get, and each call replaces the previous instance.
     */
    public static void create(Context context) {
        INSTANCE = new DocBuilder(context);
    }

    public static DocBuilder get() {
        return INSTANCE;
    }

    /**
     * Forwards -1L as existId, which is what the gallery overload also forwards when no document
     * id is given.
     */
    public boolean createDoc(List<PictureTaken> pictures, String docName, TagTable.DefaultTag defaultTag) {
        return this.createDoc(pictures, docName, defaultTag, -1L);
    }

    /**
     * Builds one page per picture in list order, but returns null instead of a partial list as
     * soon as any picture fails to build.
     */
    public List<Page> buildPageList(List<PictureTaken> pictures) {
        List<Page> pages = new ArrayList<Page>();
        for (PictureTaken picture : pictures) {
            Page page = PageBuilder.get().buildPage(picture);
            if (page == null) {
                return null;
            }
            pages.add(page);
        }
        return pages;
    }

    /**
     * Returns true only when every picture produced a page and createDocument succeeded. The
     * calling thread is blocked while pictures are still pending, so this should run off the main
     * thread.
     */
    public boolean createDoc(List<PictureTaken> pictures, String docName, TagTable.DefaultTag defaultTag, long existId) {
        Tag tagDef = this.mUngroupedTag;
        // Any value other than ID_CARD or DOCUMENT, such as UNGROUPED, keeps the ungrouped tag; a
        // null defaultTag makes the switch throw NullPointerException.
        switch (defaultTag) {
            case ID_CARD: {
                tagDef = this.mTagTable.getTagByName(this.mTagTable.getDefaultTagName(TagTable.DefaultTag.ID_CARD));
                break;
            }
            case DOCUMENT: {
                tagDef = this.mTagTable.getTagByName(this.mTagTable.getDefaultTagName(TagTable.DefaultTag.DOCUMENT));
                break;
            }
        }
        // Wait until none of the pictures is still being processed
        boolean blocking;
        // Polls every 500 ms until PendingObjectManager has no entry for any picture id. An empty
        // list passes at once, and an interrupt only ends the current sleep early before the check
        // repeats.
        do {
            blocking = false;
            for (PictureTaken picture : pictures) {
                if (PendingObjectManager.get().has(picture.getId())) {
                    blocking = true;
                    break;
                }
            }
            if (!blocking) continue;
            try {
                Thread.sleep(500L);
                continue;
            }
            catch (InterruptedException e) {
            }
        } while (blocking);
        final Document doc = new Document();
        doc.setName(docName);
        // getTagByName gives null when no tag has that name, so the document falls back to the
        // ungrouped tag.
        if (tagDef == null) {
            doc.addTagId(this.mUngroupedTag.getId());
        } else {
            doc.addTagId(tagDef.getId());
        }
        ArrayList<Page> pages = new ArrayList<Page>();
        boolean built = true;
        // Unlike buildPageList, this loop keeps the pages built before a failure so that their
        // files can be deleted below.
        for (PictureTaken picture : pictures) {
            Page page = PageBuilder.get().buildPage(picture);
            if (page == null) {
                built = false;
                break;
            }
            pages.add(page);
        }
        // Because of short-circuit evaluation, createDocument is never called when any page failed
        // to build.
        if (built && this.mDocumentManager.createDocument(doc, pages, existId)) {
            return true;
        }
        // Runs after either a build failure or a failed save, and removes the original and mixed
        // image of each page built so far.
        for (Page page : pages) {
            LocalStorageManager.get().deleteFile(page.getOriginalImagePath());
            LocalStorageManager.get().deleteFile(page.getMixedImagePath());
        }
        return false;
    }

    /**
     * Copies the detector's x and y into an android Point.
     */
    public static Point convert(PagePoint oldPoint) {
        return new Point(oldPoint.getX(), oldPoint.getY());
    }

    /**
     * Same as the five-argument overload with -1L as the document id.
     */
    public void buildDocFromImportGallery(final List<String> imagePathList, boolean autoCrop, PreferencesConstants.PageColorMode pageColorMode, final BuildDocFromListImagePathCallback callback) {
        this.buildDocFromImportGallery(imagePathList, autoCrop, pageColorMode, -1L, callback);
    }

    /**
     * Appends pages built from image files to the document with documentId. The callback must be
     * non-null, because only onPrepared checks it for null.
     */
    public void insertPageListToDocFromImportGallery(final List<String> imagePathList, boolean autoCrop, PreferencesConstants.PageColorMode pageColorMode, final long documentId, final BuildDocFromListImagePathCallback callback) {
        final int size = imagePathList.size();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPrepared(size);
                }
            }
        });
        final ArrayList<Page> pages = new ArrayList<Page>();
        for (final String imagePath : imagePathList) {
            // Cancellation is checked only before each image, so a cancel after the last image has
            // been built does not stop the pages from being saved.
            if (callback.isCancelled()) {
                for (Page page : pages) {
                    LocalStorageManager.get().deleteFile(page.getOriginalImagePath());
                    LocalStorageManager.get().deleteFile(page.getMixedImagePath());
                    if (page.getCroppedImage() == null) continue;
                    LocalStorageManager.get().deleteFile(page.getCroppedImage().getImagePath());
                }
                MAIN_THREAD.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCancelled();
                    }
                });
                return;
            }
            // A file that cannot be decoded yields a null bitmap, which is then handled the same
            // way as a page that failed to build.
            Bitmap bitmap = PageBuilder.get().getPageImage(imagePath);
            Page page = bitmap == null ? null : PageBuilder.get().buildPage(bitmap, autoCrop, pageColorMode);
            if (page == null) {
                for (Page built : pages) {
                    LocalStorageManager.get().deleteFile(built.getOriginalImagePath());
                    LocalStorageManager.get().deleteFile(built.getMixedImagePath());
                    if (built.getCroppedImage() == null) continue;
                    LocalStorageManager.get().deleteFile(built.getCroppedImage().getImagePath());
                }
                MAIN_THREAD.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed();
                    }
                });
                return;
            }
            pages.add(page);
            // pages.size() is read when the runnable runs on the main thread, not when it is
            // posted. With three paths, a second page may be added before the first post runs, and
            // then 2 is reported twice.
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProcess(pages.size(), size);
                }
            });
        }
        // On success, onDone gets the document reloaded by findDocument, and that lookup happens
        // on the main thread.
        if (this.mDocumentManager.addPages(pages, documentId)) {
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDone(DocBuilder.this.mDocumentManager.findDocument(documentId));
                }
            });
        } else {
            for (Page page : pages) {
                LocalStorageManager.get().deleteFile(page.getOriginalImagePath());
                LocalStorageManager.get().deleteFile(page.getMixedImagePath());
            }
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed();
                }
            });
        }
    }

    /**
     * Builds a new document from image files and always gives it the DOCUMENT tag, falling back to
     * the ungrouped tag; docId is passed on to createDocument. Callbacks follow the same order as
     * in the insert method.
     */
    public void buildDocFromImportGallery(final List<String> imagePathList, boolean autoCrop, PreferencesConstants.PageColorMode pageColorMode, long docId, final BuildDocFromListImagePathCallback callback) {
        // The name is worked out from the localized "new document" string before any image is
        // processed.
        String docName = Utils.createNewDocName(this.mContext.getResources().getString(R.string.new_document));
        final int size = imagePathList.size();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPrepared(size);
                }
            }
        });
        final ArrayList<Page> pages = new ArrayList<Page>();
        for (final String imagePath : imagePathList) {
            if (callback.isCancelled()) {
                for (Page page : pages) {
                    LocalStorageManager.get().deleteFile(page.getOriginalImagePath());
                    LocalStorageManager.get().deleteFile(page.getMixedImagePath());
                    if (page.getCroppedImage() == null) continue;
                    LocalStorageManager.get().deleteFile(page.getCroppedImage().getImagePath());
                }
                MAIN_THREAD.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCancelled();
                    }
                });
                return;
            }
            // These heap figures in MB (1048576 = 1024 × 1024) only feed the debug log below. For
            // example, total 200 MB, free 50 MB and max 256 MB give used 150 and available 106.
            long usedMemInMB = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576L;
            long maxHeapSizeInMB = Runtime.getRuntime().maxMemory() / 1048576L;
            long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;
            Bitmap bitmap = PageBuilder.get().getPageImage(imagePath);
            Log.d("OutOfMemoryError", "begin decode file usedMemInMB " + usedMemInMB + " maxHeapSizeInMB " + maxHeapSizeInMB + " availHeapSizeInMB " + availHeapSizeInMB + " imagePath " + imagePath);
            Page page = bitmap == null ? null : PageBuilder.get().buildPage(bitmap, autoCrop, pageColorMode);
            if (page == null) {
                for (Page built : pages) {
                    LocalStorageManager.get().deleteFile(built.getOriginalImagePath());
                    LocalStorageManager.get().deleteFile(built.getMixedImagePath());
                    if (built.getCroppedImage() == null) continue;
                    LocalStorageManager.get().deleteFile(built.getCroppedImage().getImagePath());
                }
                MAIN_THREAD.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed();
                    }
                });
                return;
            }
            pages.add(page);
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProcess(pages.size(), size);
                }
            });
            // bitmap is never null at this point, because a null bitmap takes the failure path.
            // Recycling frees its pixels once buildPage has returned and before the next file is
            // decoded.
            if (bitmap == null) continue;
            bitmap.recycle();
        }
        final Document doc = new Document();
        doc.setName(docName);
        Tag tagDef = this.mTagTable.getTagByName(this.mTagTable.getDefaultTagName(TagTable.DefaultTag.DOCUMENT));
        if (tagDef == null) {
            doc.addTagId(this.mUngroupedTag.getId());
        } else {
            doc.addTagId(tagDef.getId());
        }
        // Unlike the insert path, onDone gets the local doc object that was passed to
        // createDocument, not a reloaded copy.
        if (this.mDocumentManager.createDocument(doc, pages, docId)) {
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDone(doc);
                }
            });
        } else {
            for (Page page : pages) {
                LocalStorageManager.get().deleteFile(page.getOriginalImagePath());
                LocalStorageManager.get().deleteFile(page.getMixedImagePath());
            }
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed();
                }
            });
        }
    }

    /**
     * Call order: onPrepared(total) first, then onProcess(current, total) after each built page,
     * then one of onDone, onFailed or onCancelled. All of these run on the main thread, while
     * isCancelled is polled on the worker thread before each image.
     */
    public static interface BuildDocFromListImagePathCallback {
        public void onProcess(int current, int total);

        public void onFailed();

        public void onDone(Document document);

        public void onCancelled();

        public void onPrepared(int total);

        public boolean isCancelled();
    }

}
