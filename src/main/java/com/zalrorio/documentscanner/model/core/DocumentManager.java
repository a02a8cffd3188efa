/*
 * Coordinates the document, page, folder and tag tables, which the constructor looks up by name in
 * TableRegister, to keep related rows consistent. Page changes resync the document's preview path
 * to the mixed image of its lowest-position page, and deleting the last page through deletePage,
 * deletePages, movePage or changePreviewPathOfDoc also deletes the document. Multi-page creation,
 * copy and merge all insert the first page through createDocument(Document, Page, long) and the
 * rest through addPages. Names are made unique within a folder by generateDocumentName.
 * UNGROUP_TAG is looked up once per process by the first constructor call and is later used by
 * mergeDocument.
 */
package com.zalrorio.documentscanner.model.core;

import android.content.Context;

import com.zalrorio.documentscanner.model.PDFSettings;
import com.zalrorio.documentscanner.model.PDFSettings.PageOrientation;
import com.zalrorio.documentscanner.model.PDFSettings.PageSize;
import com.zalrorio.documentscanner.model.db.tables.DocumentTable;
import com.zalrorio.documentscanner.model.db.tables.FloatingImageTable;
import com.zalrorio.documentscanner.model.db.tables.FolderTable;
import com.zalrorio.documentscanner.model.db.tables.PageTable;
import com.zalrorio.documentscanner.model.db.tables.PageTable.UpdatePageListener;
import com.zalrorio.documentscanner.model.db.tables.TableRegister;
import com.zalrorio.documentscanner.model.db.tables.TagTable;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Folder;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.model.entities.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Support method for insert, update and delete all resource belong to doc or page.
 */
public class DocumentManager {

    /**
     * The id of the root folder - the default folder.
     */
    public static final long ROOT_FOLDER_ID = -1L;
    /**
     * Shared by every instance and filled lazily with double-checked locking; volatile makes sure
     * a thread that sees a non-null value also sees the finished assignment.
     */
    private static volatile Tag UNGROUP_TAG;
    private static final Object LOCK = new Object();
    private final Context mApplicationContext;
    private final DocumentTable mDocumentTable;
    private final FloatingImageTable mFloatingImageTable;
    private final FolderTable mFolderTable;
    private final PageTable mPageTable;
    private final TagTable mTagTable;

    /**
     * Each table is cast from the registry entry for its name, so the registry must hold a table
     * of the matching class under that name.
     */
    public DocumentManager(Context context) {
        mDocumentTable = (DocumentTable) TableRegister.get().getTable("tbl_document");
        mFloatingImageTable = (FloatingImageTable) TableRegister.get().getTable("tbl_image_floating");
        mFolderTable = (FolderTable) TableRegister.get().getTable("tbl_folder");
        mPageTable = (PageTable) TableRegister.get().getTable("tbl_page");
        mTagTable = (TagTable) TableRegister.get().getTable("tbl_tag");
        mApplicationContext = context.getApplicationContext();
        // The outer check skips the lock once the tag is set; the inner check stops two threads
        // that both passed the outer check from looking the tag up twice.
        if(UNGROUP_TAG == null){
            synchronized(LOCK){
                if(UNGROUP_TAG == null){
                    UNGROUP_TAG = mTagTable.getTagByName(mTagTable.getDefaultTagName(TagTable.DefaultTag.UNGROUPED));
                }
            }
        }
    }

    public boolean createDocument(Document document, Page page) {
        return createDocument(document, page, ROOT_FOLDER_ID);
    }

    /**
     * Create new document. Then save it to db.
     *
     * @param document for information about new document
     * @param page     first page in doc
     * @return if insert was success
     */
    public boolean createDocument(Document document, Page page, long folderId) {
        // Ids of zero or below all map to ROOT_FOLDER_ID, so 0 and -5 both place the document in
        // the root folder.
        folderId = folderId <= 0 ? ROOT_FOLDER_ID : folderId;
        document.setCreated(System.currentTimeMillis());
        document.setModified(document.getCreated());
        document.setFolderId(folderId);
        // The first page's mixed image becomes the document preview, matching what deletePage and
        // reorderPages later keep in sync.
        document.setPreviewPath(page.getMixedImagePath());
        // Default settings are built only when the caller supplied none: portrait, empty password,
        // no margins, and one PageSize per default PDF size with only the entry named like A4
        // selected.
        if(document.getPDFSettings() == null){
            PDFSettings pdfSettings = new PDFSettings();
            pdfSettings.setPageOrientation(PageOrientation.PORTRAIT);
            pdfSettings.setPassword("");
            pdfSettings.setEnablePageMargin(false);
            // default size - A4
            ArrayList<PageSize> pageSizes = new ArrayList<>();
            for(PdfExporter.PdfSize pdfSize : PdfExporter.getDefaultPdfSizeList()){
                PageSize pageSize = new PageSize();
                pageSize.setName(pdfSize.name);
                pageSize.setWidth(pdfSize.width);
                pageSize.setHeight(pdfSize.height);
                if(pageSize.getName().equals(PdfExporter.A4.name)){
                    pageSize.setSelected(true);
                }else{
                    pageSize.setSelected(false);
                }
                pageSizes.add(pageSize);
            }
            pdfSettings.setPageSizeList(pageSizes);
            document.setPDFSettings(pdfSettings);
        }
        // The returned row id is stored even when it signals failure; an id of 0 or less means the
        // insert failed, so the page is not inserted and the method returns false.
        long newDocId = mDocumentTable.insert(document);
        document.setId(newDocId);

        if(newDocId > 0){
            page.setDocId(newDocId);
            long pageId = mPageTable.insert(page);
            page.setId(pageId);
        }
        return newDocId > 0;
    }

    public boolean createDocument(Document document, List<Page> pages){
        return createDocument(document, pages, ROOT_FOLDER_ID);
    }

    /**
     * The caller's list is copied so that removing the first page does not change it. The result
     * of addPages is not checked, so this returns true as soon as the document and its first page
     * exist.
     */
    public boolean createDocument(Document document, List<Page> pages, long folderId) {
        // An empty list inserts nothing and reports failure.
        if(pages.size() == 0) return false;
        List<Page> pageList = new ArrayList<>(pages);
        Page firstPage = pageList.get(0);
        boolean result = createDocument(document, firstPage, folderId);
        if(!result) return false;
        pageList.remove(0);
        addPages(pageList, document.getId());
        return true;
    }

    public Document findDocument(long id) {
        return mDocumentTable.get(id);
    }

    /**
     * Get all pages in a document. List page has sort by position.
     */
    public List<Page> findAndSortPagesByPosition(long docId) {
        List<Page> pages = mPageTable.findAllPages(docId);
        // Ascending by position; Collections.sort is stable, so pages with equal positions keep
        // the order the table returned.
        Collections.sort(pages, new Comparator<Page>() {
            @Override
            public int compare(Page lhs, Page rhs) {
                if(lhs.getPosition() == rhs.getPosition()) return 0;
                return lhs.getPosition() > rhs.getPosition() ? 1 : -1;
            }
        });
        return pages;
    }

    /**
     * Delete a page. Page will be deleted in db and the preview image of the doc is updated if that page was the first page.
     * If no page remains, the doc is deleted.
     *
     * @param page needs id and docId
     * @return true if success delete
     */
    public boolean deletePage(Page page) {
        // If the page row cannot be deleted nothing else changes. Otherwise the remaining pages
        // are re-read in position order: none left deletes the document, otherwise the preview is
        // moved to the new first page and the database is written only when the path actually
        // changed.
        if(!mPageTable.delete(page.getId())) return false;
        long docId = page.getDocId();
        List<Page> pageList = findAndSortPagesByPosition(docId);
        if(pageList.size() == 0){
            return mDocumentTable.delete(docId);
        }
        Document doc = mDocumentTable.get(docId);
        if(doc == null) return false;
        if(doc.getPreviewPath().equals(pageList.get(0).getMixedImagePath())) return true;
        doc.setPreviewPath(pageList.get(0).getMixedImagePath());
        return mDocumentTable.update(doc);
    }

    /**
     * All pages are taken to share the docId of the first element; only that document is checked
     * for emptiness and a preview change.
     */
    public boolean deletePages(List<Page> pages) {
        if(pages.size() == 0) return false;
        if(!mPageTable.delete(pages)) return false;
        long docId = pages.get(0).getDocId();
        List<Page> pageList = findAndSortPagesByPosition(docId);
        if(pageList.size() == 0){
            return mDocumentTable.delete(docId);
        }
        Document doc = mDocumentTable.get(docId);
        if(doc == null) return false;
        if(doc.getPreviewPath().equals(pageList.get(0).getMixedImagePath())) return true;
        doc.setPreviewPath(pageList.get(0).getMixedImagePath());
        return mDocumentTable.update(doc);
    }

    /**
     * Add new page to doc
     *
     * @param docId doc that will add page
     * @return result when insert to db.
     */
    public boolean addPage(Page page, long docId) {
        // The document must exist; the page's docId and id are then overwritten on the caller's
        // object.
        if(mDocumentTable.get(docId) == null) return false;
        page.setDocId(docId);
        page.setId(mPageTable.insert(page));
        return page.getId() > 0;
    }

    /**
     * Assigns the target document to every page, then inserts them as one batch with no progress
     * listener; the table's result is returned unchanged.
     */
    public boolean addPages(List<Page> pages, long docId) {
        for(Page page : pages){
            page.setDocId(docId);
        }
        return mPageTable.insert(pages, (UpdatePageListener) null);
    }

    /**
     * Same as the overload above, but progress and outcome arrive only through the listener.
     */
    public void addPages(List<Page> pages, long docId, UpdatePageListener listener) {
        for(Page page : pages){
            page.setDocId(docId);
        }
        mPageTable.insert(pages, listener);
    }

    /**
     * Change order of page in list.
     */
    public void reorderPages(List<Page> pages, List<Integer> reorderList){
        // An empty list or a size mismatch leaves everything untouched.
        if(pages.size() == 0 || pages.size() != reorderList.size()) return;
        int index = 0;
        for(Integer position : reorderList){
            Page page = pages.get(position).copy();
            page.setPosition(pages.get(index).getPosition());
            mPageTable.update(page);
            index++;
        }
        Page fpage = pages.get(reorderList.get(0));
        Document doc = mDocumentTable.get(fpage.getDocId());
        if(doc != null){
            doc.setPreviewPath(fpage.getMixedImagePath());
            mDocumentTable.update(doc);
        }
    }

    /**
     * Delete a doc. When delete doc - all page of doc will be delete.
     *
     * @return delete result
     */
    public boolean deleteDocument(long id) {
        Document doc = mDocumentTable.get(id);
        if(doc == null) return false;
        // Pages are deleted first, and the && short-circuit keeps the document row when the page
        // delete fails.
        return mPageTable.delete(mPageTable.findAllPages(doc.getId())) && mDocumentTable.delete(doc.getId());
    }

    /**
     * Update document information. this won't change page or preview image.
     * Method will make sure document name will unique in that folder. (name(1), name(2),...)
     *
     * @return if update was success
     */
    public boolean updateDocument(Document document) {
        // The stored row is read so the name is regenerated only when it changed; keeping the same
        // name must not collide with the document itself and turn into name(1). The modified time
        // is refreshed on every call.
        Document current = mDocumentTable.get(document.getId());
        if(current == null) return false;
        document.setModified(System.currentTimeMillis());
        if(!current.getName().equals(document.getName())){
            document.setName(generateDocumentName(document.getName(), document.getFolderId()));
        }
        return mDocumentTable.update(document);
    }

    /**
     * Create new folder without parent and insert to database.
     *
     * @param folderName name of new folder
     */
    public Folder createFolder(String folderName) {
        // The id from insert is stored without checking, so callers must inspect the returned
        // folder's id to detect failure.
        Folder folder = new Folder();
        folder.setCreated(System.currentTimeMillis());
        folder.setModified(folder.getCreated());
        folder.setName(folderName);
        folder.setParentFolder(null);
        folder.setId(mFolderTable.insert(folder));
        return folder;
    }

    public Folder createFolder(String folderName, Folder parent) {
        // A null parent makes a top-level folder; a parent whose id is not in the database returns
        // null and inserts nothing.
        if(parent != null && mFolderTable.get(parent.getId()) == null) return null;
        Folder folder = new Folder();
        folder.setCreated(System.currentTimeMillis());
        folder.setModified(folder.getCreated());
        folder.setName(folderName);
        folder.setParentFolder(parent);
        folder.setId(mFolderTable.insert(folder));
        return folder;
    }

    /**
     * Find folder by Id or return null if folder id not exist in db.
     */
    public Folder findFolder(long id) {
        return mFolderTable.get(id);
    }

    public List<Document> findAllDocuments(Folder folder) {
        // A null folder means the root folder.
        if(folder == null) return mDocumentTable.filterByFolder(ROOT_FOLDER_ID);
        return mDocumentTable.filterByFolder(folder.getId());
    }

    public List<Document> findAllDocuments(long folderId) {
        // Only negative ids map to root here; an id of 0 is queried as given.
        if(folderId < 0) return mDocumentTable.filterByFolder(ROOT_FOLDER_ID);
        return mDocumentTable.filterByFolder(folderId);
    }

    /**
     * Copy a document with all its pages and insert it in folder you want.
     * The copy is unlocked and gets a unique name in the target folder.
     *
     * @param folder   if null document will copy in root folder
     * @return true when finish copy.
     */
    public boolean copyDocument(Document document, Folder folder) {
        // A document without pages cannot be copied, because createDocument needs a first page.
        List<Page> pageList = findAndSortPagesByPosition(document.getId());
        if(pageList.size() == 0) return false;

        Document newDoc = document.copy();
        newDoc.setLocked(false);
        // Tracks the target folder id separately so name generation and createDocument use the
        // same value.
        long folderId = ROOT_FOLDER_ID;
        if(folder == null) newDoc.setFolderId(ROOT_FOLDER_ID);
        else
        {
            folderId = folder.getId();
            newDoc.setFolderId(folder.getId());
        }
        // The name is made unique in the target folder, e.g. copying "Scan" into a folder holding
        // "Scan" and "Scan(1)" yields "Scan(2)".
        newDoc.setName(generateDocumentName(document.getName(), folderId));
        boolean result = createDocument(newDoc, pageList.get(0), folderId);
        if(!result) return false;
        int size = pageList.size();
        ArrayList<Page> remains = new ArrayList<>();
        // Pages after the first are reassigned to the new document; the page objects read from the
        // table are reused and inserted as new rows by addPages.
        for(int index = 1; index < size; index++){
            Page current = pageList.get(index);
            current.setDocId(newDoc.getId());
            remains.add(current);
        }

        // If the remaining pages fail to insert, the half-built copy is deleted so no partial
        // document is left.
        if(!addPages(remains, newDoc.getId())){
            deleteDocument(newDoc.getId());
            return false;
        }

        return true;
    }

    /**
     * Copies stop at the first failure and documents already copied stay in place. The callback
     * gets onPrepared with the total, onCopiedFile with a running count after each success, then
     * exactly one of onFinish or onFailed. An empty list triggers no callback.
     */
    public void copyDocuments(List<Document> documents, Folder folder, CopyCallback callback){
        if(documents.size() == 0) return;
        if(callback != null) callback.onPrepared(documents.size());
        boolean result = true;
        int count = 0;
        for(Document doc : documents){
            if(copyDocument(doc, folder)){
                count++;
                if(callback != null) callback.onCopiedFile(count, documents.size());
            }else{
                result = false;
                break;
            }
        }
        if(callback == null) return;
        if(result) callback.onFinish();
        else callback.onFailed();
    }

    /**
     * Progress callback shared by copyDocuments, movePages and copyPages; current counts completed
     * items out of total.
     */
    public interface CopyCallback{
        void onPrepared(int size);
        void onCopiedFile(int current, int total);
        void onFinish();
        void onFailed();
    }

    /**
     * Generate an unique name for a document in folder. Name must not duplicated.
     * Generate keys: (1), (2), (3),....
     */
    private String generateDocumentName(String prefName, long folderId) {
        // Same normalization as createDocument, so 0 and negative ids search the root folder.
        folderId = folderId <= 0 ? ROOT_FOLDER_ID : folderId;
        List<Document> documents = mDocumentTable.filterByFolder(folderId);
        String newName = prefName;
        int key = 1;
        boolean existsInFolder = true;
        do {
            existsInFolder = false;
            for(Document doc : documents){
                if(newName.equals(doc.getName())){
                    existsInFolder = true;
                    newName = String.format("%s(%s)", prefName, key);
                    key++;
                    break;
                }
            }
        }while(existsInFolder);
        return newName;
    }

    /**
     * A null destination means root. If the document is already there it returns true without
     * writing. The name is made unique in the destination before updateDocument persists the
     * folder change.
     */
    public boolean moveDocument(Document doc, Folder destination) {
        long newFolderId = destination != null ? destination.getId() : ROOT_FOLDER_ID;
        if(doc.getFolderId() == newFolderId)  return true;
        doc.setFolderId(newFolderId);

        doc.setName(generateDocumentName(doc.getName(), newFolderId));
        return updateDocument(doc);
    }

    /**
     *
     * @param documents need at least 2 doc for working.
     * @param name new name of new doc after merge.
     * @param folder target folder.
     * @param isKeepOldDocument keep documents or not after merge.
     * @return doc after merge or null if have error.
     */
    public Document mergeDocument(List<Document> documents, String name, Folder folder, boolean isKeepOldDocument){
        if(documents.size() < 2) return null; // not enough document for merge. min is 2
        long folderId = ROOT_FOLDER_ID;
        if(folder != null) folderId = folder.getId();
        // lockStatus: 0-lock, 1-unlock, 2-error, -1-not init
        int lockStatus = -1;
        ArrayList<Page> pages = new ArrayList<>();
        HashSet<Long> tagIds = new HashSet<>();
        // Gathers all pages and the union of tag ids. The first document fixes lockStatus to 0 or
        // 1, and a later document with the other lock state sets it to 2 and ends the loop.
        for(Document doc : documents){
            // Pages are concatenated in document order. Within each document they are sorted by
            // position.
            pages.addAll(findAndSortPagesByPosition(doc.getId()));
            tagIds.addAll(doc.getTagIdList());
            if(((lockStatus == 0 && !doc.isLocked()) || (lockStatus == 1 && doc.isLocked()))){
                lockStatus = 2; // error lock status - in case mix locked & unlock docs
                break;
            }
            if(lockStatus == -1 && doc.isLocked()) lockStatus = 0;
            if(lockStatus == -1 && !doc.isLocked()) lockStatus = 1;
        }
        if(lockStatus == 2) return null; // error in merge. docs is not " same " lock status
        if(lockStatus == -1) return null; //not merge cases.
        if(pages.size() == 0) return null; // no page in doc to merge

        // The ungrouped tag is dropped only when other tags are present: {ungrouped, 5} becomes
        // {5}, while {ungrouped} alone is kept.
        if(tagIds.size() > 1) tagIds.remove(UNGROUP_TAG.getId());

        // The merge always builds a new document instead of extending one of the sources; it
        // inherits the common lock state.
        Document remainDoc = new Document();
        remainDoc.setName(generateDocumentName(name, folderId));
        remainDoc.setFolderId(folderId);
        remainDoc.setTagIdList(new ArrayList<>(tagIds));
        if(lockStatus == 1) remainDoc.setLocked(false);
        else remainDoc.setLocked(true);
        // The first page of the first document is inserted with the new document and becomes its
        // preview; the rest follow through addPages.
        if(!createDocument(remainDoc, pages.get(0), folderId)) return null;
        else{
            pages.remove(0);
            if(!addPages(pages, remainDoc.getId())){
                // When page insertion fails, the sources are left untouched and only the new
                // document is removed.
                deleteDocument(remainDoc.getId()); // delete remain doc that was not completed
                return null;
            }
        }
        // Sources are deleted only after the merged document is complete; the results of these
        // deletions are not checked.
        if(!isKeepOldDocument){
            for(Document doc : documents){
                deleteDocument(doc.getId());
            }
        }
        return remainDoc;
    }


    /**
     * Move a page to another document return true if success.
     */
    public boolean movePage(Page page, Document destination) {
        // Moving a page into its own document is reported as failure.
        if(page.getDocId() == destination.getId()) {
            return false;
        }
        // A copy carries the new docId, so page.getDocId() still names the source document for the
        // emptiness check below.
        Page newPage = page.copy();
        newPage.setDocId(destination.getId());
        if(!mPageTable.update(newPage)) return false;
        // The source document is deleted once its last page has moved, and that deletion result is
        // returned.
        if(mPageTable.findAllPages(page.getDocId()).size() == 0){
            return deleteDocument(page.getDocId());
        }
        return true;
    }

    /**
     * Move multiple pages to a document.
     */
    public boolean movePages(List<Page> pages, Document destination, CopyCallback copyCallback) {
        // Collects the source document ids passed to onlyUpdate alongside copies of the pages that
        // point at the destination.
        HashSet<Long> docIds = new HashSet<>();
        for(Page page : pages){
            docIds.add(page.getDocId());
        }
        HashSet<Long> affectedDocIds = new HashSet<>();
        ArrayList<Page> affectedPages = new ArrayList<>();
        for(Page page : pages)
        {
            affectedDocIds.add(page.getDocId());
            Page affectedPage = page.copy();
            affectedPage.setDocId(destination.getId());
            affectedPages.add(affectedPage);
        }
        // If every page already belongs to the destination, nothing is written; the callback gets
        // only onFinish and the method returns true.
        if(affectedDocIds.size() == 1 && affectedDocIds.contains(destination.getId())){
            if(copyCallback != null) copyCallback.onFinish();
            return true;
        }
        // Table events are relayed to the optional callback, with onPageInserted mapped to
        // onCopiedFile.
        return mPageTable.onlyUpdate(affectedPages, docIds, new UpdatePageListener() {
            @Override
            public void onPrepared(int total) {
                if(copyCallback != null) copyCallback.onPrepared(total);
            }

            @Override
            public void onPageInserted(Page newPage, int current, int total) {
                if(copyCallback != null) copyCallback.onCopiedFile(current, total);
            }

            @Override
            public void onFinish() {
                if(copyCallback != null) copyCallback.onFinish();
            }

            @Override
            public void onFailed() {
                if(copyCallback != null) copyCallback.onFailed();
            }
        });
    }

    /**
     * Goes through addPage, so the passed page object gets the destination docId and the new row
     * id.
     */
    public boolean copyPage(Page page, Document destination) {
        return addPage(page, destination.getId());
    }

    /**
     * Copy pages to a doc.
     */
    public boolean copyPages(List<Page> pages, Document destination) {
        return addPages(pages, destination.getId());
    }

    /**
     * The callback must be non-null because every listener event is forwarded to it without a
     * check.
     */
    public void copyPages(List<Page> pages, Document destination, CopyCallback copyCallback) {
        addPages(pages, destination.getId(), new UpdatePageListener() {
            @Override
            public void onPrepared(int total) {
                copyCallback.onPrepared(total);
            }

            @Override
            public void onPageInserted(Page newPage, int current, int total) {
                copyCallback.onCopiedFile(current, total);
            }

            @Override
            public void onFinish() {
                copyCallback.onFinish();
            }

            @Override
            public void onFailed() {
                copyCallback.onFailed();
            }
        });
    }

    /**
     * Depth first: subfolders are deleted recursively, then this folder's documents with their
     * pages, then the folder row itself. Individual results are ignored; a null folder does
     * nothing.
     */
    public void deleteFolder(Folder folder) {
        if(folder == null) return;
        List<Folder> childrenFolders = mFolderTable.listSubfolder(folder.getId());
        for(Folder subfolder : childrenFolders){
            deleteFolder(subfolder);
        }
        List<Document> documents = mDocumentTable.filterByFolder(folder.getId());
        for(Document doc : documents){
            deleteDocument(doc.getId());
        }
        mFolderTable.delete(folder.getId());
    }

    /**
     * The stored row is read before the update so the old and new mixed image paths can be
     * compared; only a changed image triggers a preview recompute.
     */
    public boolean updatePage(Page page) {
        Page oldPage = mPageTable.get(page.getId());
        if(!mPageTable.update(page)) return false;
        if(!oldPage.getMixedImagePath().equals(page.getMixedImagePath())){
            return changePreviewPathOfDoc(page.getDocId());
        }
        return true;
    }

    /**
     * With no pages left the document is deleted and false is returned. Otherwise the preview
     * follows the first page by position, saved through updateDocument, which also refreshes the
     * modified time.
     */
    private boolean changePreviewPathOfDoc(long docId) {
        List<Page> pageList = findAndSortPagesByPosition(docId);
        if(pageList.size() == 0){
            deleteDocument(docId);
            return false;
        }
        Page page = pageList.get(0);
        Document doc = findDocument(page.getDocId());
        if(doc.getPreviewPath().equals(page.getMixedImagePath())) return true;
        doc.setPreviewPath(page.getMixedImagePath());
        return updateDocument(doc);
    }

    /**
     * Returns false when the id is unknown; the new name is stored as given, without the suffixing
     * used for documents.
     */
    public boolean renameFolder(long id, String newName) {
        Folder folder = mFolderTable.get(id);
        if(folder == null) return false;
        folder.setName(newName);
        return mFolderTable.update(folder);
    }

    public List<Page> findAllPages(long docId) {
        return mPageTable.findAllPages(docId);
    }

    public List<Folder> getFolderList() {
        return mFolderTable.findAll();
    }

    public List<Folder> getFolderList(Folder filterFolder) {
        // A null filter lists the folders directly under the root folder.
        if(filterFolder == null) return mFolderTable.listSubfolder(ROOT_FOLDER_ID);
        return mFolderTable.listSubfolder(filterFolder.getId());
    }

    public List<Folder> getFolderList(long filterFolderId) {
        // Negative ids map to the root folder; 0 is queried as given.
        if(filterFolderId < 0) return mFolderTable.listSubfolder(ROOT_FOLDER_ID);
        return mFolderTable.listSubfolder(filterFolderId);
    }

    public int countInFolder(long folderId) {
        return mDocumentTable.countInFolder(folderId);
    }

    public int countPageInDoc(long docId) {
        return mPageTable.countInDoc(docId);
    }

    public List<Tag> getTagList(Document document) {
        return mTagTable.getTagInDoc(document);
    }

    public List<Tag> getAllTag() {
        return mTagTable.findAll();
    }

    public Page getPage(long pageId) {
        return mPageTable.get(pageId);
    }

}
