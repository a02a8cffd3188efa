/*
 * Backs a list screen of folders and scanned documents: it loads them from DocumentManager, sorts
 * them by the sort type and direction saved in preferences, can filter documents by tag or by
 * name, and runs bulk actions such as lock, zip, share, copy, move, merge and delete on the
 * selected items. Two lists are kept: mDocumentItemList is the full sorted set that selection,
 * counting and duplicate-name checks read, and mFilteredItemList is the list the view shows,
 * rebuilt from the first and optionally interleaved with date or letter header items. Each change
 * ends in notifyDataChange, which tells the view callback to refresh. After validateData it also
 * tells the callback to validate, once.
 */
package com.zalrorio.documentscanner.presenters.document;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Filter;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Folder;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.model.entities.Tag;
import com.zalrorio.documentscanner.utils.FileAndroidUtils;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.utils.StringUtils;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.IDocumentListViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.document.DocumentItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DocumentListPresenter {
    /**
     * Page-count threshold for copy and move: when the selected documents hold more pages than
     * this, their callbacks receive isUseDialog true.
     */
    private final int NUMBER_OF_PAGES_FOR_SHOWING_DIALOG = 500;
    private boolean cancelled = false;
private final String TAG = "DocumentListPresenter";
    /**
     * When true, generateHeaders inserts header items into mFilteredItemList each time that list
     * is rebuilt.
     */
    public boolean headerEnabled;
    /**
     * Full list of the current load after sorting; selection state lives on these items and every
     * selection-based action reads from here.
     */
    public List<DocumentItem> mDocumentItemList;
    /**
     * The list the view reads through getDocumentList; it is changed in place and may contain
     * header items that hold no folder or document.
     */
    public List<DocumentItem> mFilteredItemList;
    private Context context;
    private DocumentManager mDocumentManager;
    private Tag defaultTag;
    /**
     * Tag that load(Folder) uses to keep documents; a tag with defaultTag's id (-1) means no tag
     * filtering.
     */
    private Tag filteringTag;
    private List<Tag> mListAllTag;
    /**
     * Subfolders found by the most recent load(Folder); load() leaves this list as it is.
     */
    private List<DocumentItem> mListFolder;
    private Folder currentFolder;
    private SortType sortType;
    /**
     * Set by validateData and cleared by the next notifyDataChange that has a callback, so
     * onValidateData fires once per validation.
     */
    private boolean validating;
    private Filter searchFilter;
    private IDocumentListViewCallback mDocumentCallBack;
    /**
     * Snapshot handed to the filter's worker thread; it is volatile so that thread sees the
     * reference that search() last assigned on the calling thread.
     */
    private volatile List<DocumentItem> mSearchSource = new ArrayList<>();

    public DocumentListPresenter(Context context, IDocumentListViewCallback callback) {
        this.mDocumentCallBack = callback;
        mDocumentItemList = new ArrayList<>();
        mFilteredItemList = new ArrayList<>();
        mListFolder = new ArrayList<>();
        this.context = context;
        mDocumentManager = new DocumentManager(context);
        // Must come after mDocumentManager is created, since loadTags queries it.
        loadTags();
        searchFilter = new Filter() {
            // Runs on the Filter's worker thread and reads a copy of mDocumentItemList taken in
            // search(). Matching is a case-insensitive substring test on the name. A null query
            // keeps every item, and so does an empty one, since every string contains "".
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                List<DocumentItem> cloneList = new ArrayList<>();
                // Read the volatile field once so the whole pass uses one snapshot, even if
                // search() swaps it in the meantime.
                List<DocumentItem> source = mSearchSource;
                FilterResults results = new FilterResults();
                if (query == null) {
                    cloneList.clear();
                    cloneList.addAll(source);
                } else {
                    cloneList.clear();
                    for (DocumentItem item : source) {
                        // Both sides are lowercased for each item, so the query "inv" matches
                        // "Invoice 2" and "TAXINV". A null item name would throw here.
                        if (item.getName().toLowerCase().contains(query.toString().toLowerCase())) {
                            cloneList.add(item);
                        }
                    }
                }
                results.values = cloneList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Android calls publishResults on the UI thread, so the list the view reads is
                // replaced there and not on the worker thread.
                mFilteredItemList.clear();
                mFilteredItemList.addAll((List<DocumentItem>) filterResults.values);
                if (headerEnabled)
                    generateHeaders(mFilteredItemList);
                notifyDataChange();
            }
        };
    }

    private Handler mMainThread = new Handler(Looper.getMainLooper());

    /**
     * Only selected items that wrap a Document contribute, each through its preview image;
     * selected folders are skipped. Completion and errors go to the listener, while an exception
     * thrown synchronously is shown as a toast.
     */
    public void saveToGallery(SaveToGalleryListener saveToGalleryListener) {
        ArrayList<File> listFileDocument = new ArrayList<>();
        List<DocumentItem> listItem = getSelectedDocumentList();
        for (DocumentItem item : listItem) {
            Object iDocument = item.getDocument();
            if (iDocument instanceof Document) {
                listFileDocument.add(new File(((Document) iDocument).getPreviewPath()));
            }
        }
        try {
            Utils.saveFileToGallery(listFileDocument, context, new FileAndroidUtils.OnProgressUpdate() {
                @Override
                public void onProgressUpdate(int total, long percent) {

                }

                @Override
                public void onActionComplete() {
                    saveToGalleryListener.onCompleted();
                }

                @Override
                public void onActionError(String error) {
                    saveToGalleryListener.onError(error);
                }
            });
        } catch (Exception e) {
            Toast.makeText(context, "" + e, Toast.LENGTH_SHORT).show();
        }
    }

    public interface SaveToGalleryListener {
        void onCompleted();

        void onError(String error);
    }

    /**
     * Precondition: every selected item wraps a Document, because each one is cast without a
     * check. Each change is saved at once through updateDocument.
     */
    public void lockOrUnLockDocument(boolean isLock) {
        List<DocumentItem> itemList = getSelectedDocumentList();
        for (DocumentItem item : itemList) {
            Document document = (Document) item.getDocument();
            document.setLocked(isLock);
            mDocumentManager.updateDocument(document);
        }
    }

    /**
     * Returns true only when at least one selected Document exists and all selected Documents are
     * locked; folders are ignored. Example: two locked documents plus a folder give true, while an
     * empty selection or a folder alone gives false.
     */
    public boolean allSelectedDocumentsLocked() {
        boolean isLocked = false;
        List<DocumentItem> itemList = getSelectedDocumentList();
        for (DocumentItem item : itemList) {
            Object iDocument = item.getDocument();
            if (iDocument instanceof Document) {
                if (((Document) iDocument).isLocked()) {
                    isLocked = true;
                } else {
                    return false;
                }
            }
        }
        return isLocked;
    }

    /**
     * Returns true as soon as any selected Document is locked; folders are never counted.
     */
    public boolean checkLockDocumentInsiteListSelected() {
        List<DocumentItem> itemList = getSelectedDocumentList();
        for (DocumentItem item : itemList) {
            Object iDocument = item.getDocument();
            if (iDocument instanceof Document) {
                if (((Document) iDocument).isLocked()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each item with pages, zips the pages' mixed images in position order into the temp
     * folder as "<name>.zip". Items without pages are skipped. If zipping throws IOException, the
     * error reaches the caller and the view callback is not called.
     */
    public void zipAction(List<DocumentItem> itemList) throws IOException {
        List<File> listZipFileShare = new ArrayList<>();
        List<Page> listPage;
        for (DocumentItem item : itemList) {
            listPage = mDocumentManager.findAndSortPagesByPosition(item.getId());
            if (listPage.size() > 0) {
                List<File> listFile = new ArrayList<>();
                for (Page page : listPage) {
                    listFile.add(new File(page.getMixedImagePath()));
                }
                String pathZipFile = LocalStorageManager.get().getTempFolder() + File.separator + item.getName() + ".zip";
                File zipFile = new File(pathZipFile);
                FileAndroidUtils.zipAction(listFile, zipFile);
                listZipFileShare.add(zipFile);
            }
        }
        Log.d("listZipFileShare", "listZipFileShare: " + listZipFileShare.size());
        mDocumentCallBack.onZipSelectedDocumentList(listZipFileShare);
    }

    /**
     * The context is cast to Activity, so sharing needs a presenter built with an Activity; any
     * exception, including a failed cast, is shown as a toast.
     */
    public void share(List<File> filesShare) {
        try {
            Utils.shareListIDocument((Activity) context, filesShare);
        } catch (Exception e) {
            Toast.makeText(context, "" + e, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sums the sizes of the mixed image files of every page of the given items, then formats the
     * total as text with Utils.convertSizeToByte.
     */
    public String calculatorSizeListSelected(List<DocumentItem> list) {
        List<File> listFile = new ArrayList<>();
        List<Page> listPageDocument;
        for (DocumentItem item : list) {
            listPageDocument = mDocumentManager.findAllPages(item.getId());
            if (listPageDocument.size() > 0) {
                for (Page page : listPageDocument) {
                    listFile.add(new File(page.getMixedImagePath()));
                }
            }
        }
        return Utils.convertSizeToByte(FileAndroidUtils.calculatorSizeListDocument(listFile));
    }

    /**
     * Total page count over the documents, compared against NUMBER_OF_PAGES_FOR_SHOWING_DIALOG by
     * copy and move.
     */
    public int getCountPageDocumentSelected(List<Document> listDocument) {
        int count = 0;
        for (Document document : listDocument) {
            count += mDocumentManager.countPageInDoc(document.getId());
        }
        return count;
    }

    /**
     * Rebuilds the tag list with a synthetic "All" tag (id -1) at index 0, so getAllTag must
     * return a list that accepts add. A new default object is made on every call.
     */
    public void loadTags() {
        mListAllTag = mDocumentManager.getAllTag();
        defaultTag = new Tag();
        defaultTag.setId(-1L);
        defaultTag.setName("All");
        mListAllTag.add(0, defaultTag);
        if (filteringTag == null) {
            filteringTag = defaultTag;
        } else {
            boolean reset = true;
            for (Tag t : mListAllTag) {
                // With &=, reset stays true only if no tag in the new list carries the filtering
                // tag's id; one match keeps the current filter.
                reset &= t.getId() != filteringTag.getId();
            }
            if (reset)
                filteringTag = defaultTag;
        }
    }

    /**
     * Root view: every folder from getFolderList() plus the documents whose folder is null, with
     * no tag filtering. It does not change currentFolder or mListFolder, so a later filterTag
     * reloads the folder that load(Folder) last set.
     */
    public void load() {
        List<DocumentItem> items = new ArrayList<>();
        for (Folder folder : mDocumentManager.getFolderList()) {
            DocumentItem item = new DocumentItem<>(folder);
            item.setCount(mDocumentManager.countInFolder(folder.getId()));
            item.setId(folder.getId());
            items.add(item);
        }
        for (Document document : mDocumentManager.findAllDocuments((Folder) null)) {
            DocumentItem item = new DocumentItem<>(document);
            item.setId(document.getId());
            item.setCount(mDocumentManager.countPageInDoc(document.getId()));
            item.setTagList(mDocumentManager.getTagList(document));
            items.add(item);
        }
        loadTags();
        load(items);
    }

    /**
     * Folder view: subfolders are always kept, while documents must carry filteringTag unless it
     * is the "All" tag. Example: with filter "Work", a document tagged [Work, Home] is kept and
     * one tagged [Home] is dropped; the contains test relies on Tag equality.
     */
    public void load(Folder folder) {
        mListFolder.clear();
        currentFolder = folder;
        // filteringTag can be null after setFilteringTag(null); falling back here keeps the getId
        // call below from failing.
        if (filteringTag == null) {
            filteringTag = defaultTag;
        }

        List<DocumentItem> items = new ArrayList<>();
        for (Folder f : mDocumentManager.getFolderList(folder)) {
            DocumentItem item = new DocumentItem<>(f);
            item.setId(f.getId());
            item.setCount(mDocumentManager.countInFolder(f.getId()));
            items.add(item);
            mListFolder.add(item);
        }
        for (Document document : mDocumentManager.findAllDocuments(folder)) {
            DocumentItem item = new DocumentItem<>(document);
            item.setId(document.getId());
            item.setCount(mDocumentManager.countPageInDoc(document.getId()));
            item.setTagList(mDocumentManager.getTagList(document));
            if (filteringTag.getId() == defaultTag.getId()) {
                items.add(item);
            } else {
                if (item.getTagList().contains(filteringTag))
                    items.add(item);
            }
        }
        load(items);
    }

    /**
     * sort() already rebuilds mFilteredItemList through validateData and notifies, so the view
     * receives onRefresh again from the call that follows.
     */
    private void load(List<DocumentItem> list) {
        mDocumentItemList.clear();
        mFilteredItemList.clear();
        mDocumentItemList.addAll(list);
        mFilteredItemList.addAll(list);
        sort();
        notifyDataChange();
    }

    public void search(String query) {
        // Copies the list so the worker thread never iterates mDocumentItemList while the UI
        // thread changes it.
        mSearchSource = new ArrayList<>(mDocumentItemList);
        searchFilter.filter(query);
    }

    /**
     * Reloads currentFolder, so the tag applies to the folder last opened through load(Folder),
     * not to the root view from load().
     */
    public void filterTag(Tag tag) {
        filteringTag = tag;
        load(currentFolder);
    }

    /**
     * Reads the sort type (default NAME) and direction (default ascending) from preferences,
     * clears every selection, and sorts a copy with folders first in all modes. It then writes the
     * copy back and calls validateData. A stored type name that is not a SortType makes valueOf
     * throw IllegalArgumentException.
     */
    public List<DocumentItem> sort() {
        sortType = SortType.valueOf(PreferencesHelper.get().getString("KEY_SORT_TYPE", SortType.NAME.name()));
        final boolean ascending = PreferencesHelper.get().getBoolean("KEY_SORT_ASC", true);
        List<DocumentItem> tempSort = new ArrayList<>();
        for (DocumentItem item : mDocumentItemList) {
            // Resorting always drops the current selection, for folders and documents alike.
            item.setSelected(false);
        }
        switch (sortType) {
            case NAME:
                tempSort.addAll(mDocumentItemList);
                Collections.sort(tempSort, new Comparator<DocumentItem>() {
                    @Override
                    public int compare(DocumentItem item1, DocumentItem item2) {
                        if (item1.isFolder() && item2.isDocument()) {
                            return -1;
                        }
                        if (item2.isFolder() && item1.isDocument()) {
                            return 1;
                        }
                        // Case is ignored, so ascending places "apple" before "Banana"; descending
                        // swaps the arguments.
                        return ascending ? item1.getName().compareToIgnoreCase(item2.getName()) :
                                item2.getName().compareToIgnoreCase(item1.getName());
                    }
                });
                mDocumentItemList.clear();
                mDocumentItemList.addAll(tempSort);
                validateData();
                return tempSort;
            case CREATED:
                tempSort.addAll(mDocumentItemList);
                Collections.sort(tempSort, new Comparator<DocumentItem>() {
                    @Override
                    public int compare(DocumentItem item1, DocumentItem item2) {
                        //Folder first
                        if (item1.isFolder() && item2.isDocument()) {
                            return -1;
                        }
                        if (item2.isFolder() && item1.isDocument()) {
                            return 1;
                        }
                        // Newer items come first when ascending is set
                        int ret = -1;
                        // Example: created times 100 and 200, ascending: 100 ≤ 200 gives ret 1, so
                        // the item made at 200 sorts first; equal times give 0.
                        if (item1.getCreatedTime() <= item2.getCreatedTime()) {
                            ret = item1.getCreatedTime() == item2.getCreatedTime() ? 0 : 1;
                        }
                        return ascending ? ret : -ret;
                    }
                });
                mDocumentItemList.clear();
                mDocumentItemList.addAll(tempSort);
                validateData();
                return tempSort;
            case MODIFIED:
                tempSort.addAll(mDocumentItemList);
                Collections.sort(tempSort, new Comparator<DocumentItem>() {
                    @Override
                    public int compare(DocumentItem item1, DocumentItem item2) {
                        //Folder first
                        if (item1.isFolder() && item2.isDocument()) {
                            return -1;
                        }
                        if (item2.isFolder() && item1.isDocument()) {
                            return 1;
                        }
                        // Newer items come first when ascending is set
                        int ret = -1;
                        // Same rule as CREATED, applied to modified time.
                        if (item1.getModifiedTime() <= item2.getModifiedTime()) {
                            ret = item1.getModifiedTime() == item2.getModifiedTime() ? 0 : 1;
                        }
                        return ascending ? ret : -ret;
                    }
                });
                mDocumentItemList.clear();
                mDocumentItemList.addAll(tempSort);
                validateData();
                return tempSort;
            default:
                mDocumentItemList.clear();
                mDocumentItemList.addAll(tempSort);
        }
        validateData();
        return tempSort;
    }

    /**
     * Expects a list already sorted by sortType, and sortType is set only by sort(), so sort must
     * have run first. It puts a header item before each run of items that share a key, and the
     * header copies the id of the first item in its run. The new list is built in full before
     * mFilteredItemList is cleared, so passing mFilteredItemList itself works.
     */
    public void generateHeaders(List<DocumentItem> list) {
        List<DocumentItem> tempFilter = new ArrayList<>();
        switch (sortType) {
            case NAME:
                String prevFirstLetter = null, currentFirstLetter;
                for (DocumentItem item : list) {
                    // prevFirstLetter starts null, so the first item always gets a header.
                    currentFirstLetter = StringUtils.getHeaderChar(item.getName());
                    if (currentFirstLetter.equals(prevFirstLetter)) {
                        tempFilter.add(item);
                    } else {
                        prevFirstLetter = currentFirstLetter;
                        DocumentItem header = new DocumentItem<>();
                        header.setId(item.getId());
                        header.setHeader(true);
                        header.setHeaderChar(prevFirstLetter);
                        tempFilter.add(header);
                        tempFilter.add(item);
                    }
                }
                mFilteredItemList.clear();
                mFilteredItemList.addAll(tempFilter);
                return;
            case CREATED:
                // Integer division by 86400000 turns epoch milliseconds into day numbers. Items
                // are compared with the time of the run's header, not with the previous item.
                // Example: 90000000 and 100000000 both fall on day 1 and share one header;
                // 180000000 is on day 2 and starts a new one.
                long prevTime = -1, createdTime;
                for (DocumentItem item : list) {
                    createdTime = item.getCreatedTime();
                    // Same day as the previous header: no new header
                    if (Math.abs(createdTime / 86400000L - prevTime / 86400000L) < 1) {
                        tempFilter.add(item);
                    } else {
                        prevTime = createdTime;
                        DocumentItem header = new DocumentItem<>();
                        header.setId(item.getId());
                        header.setHeader(true);
                        header.setHeaderTime(prevTime);
                        tempFilter.add(header);
                        tempFilter.add(item);
                    }
                }
                mFilteredItemList.clear();
                mFilteredItemList.addAll(tempFilter);
                return;
            case MODIFIED:
                prevTime = -1;
                long modifiedTime;
                for (DocumentItem item : list) {
                    modifiedTime = item.getModifiedTime();
                    // Same day grouping as CREATED, applied to modified time.
                    if (Math.abs(modifiedTime / 86400000L - prevTime / 86400000L) < 1) {
                        tempFilter.add(item);
                    } else {
                        prevTime = modifiedTime;
                        DocumentItem header = new DocumentItem<>();
                        header.setId(item.getId());
                        header.setHeader(true);
                        header.setHeaderTime(prevTime);
                        tempFilter.add(header);
                        tempFilter.add(item);
                    }
                }
                mFilteredItemList.clear();
                mFilteredItemList.addAll(tempFilter);
                return;
        }

        mFilteredItemList.clear();
        mFilteredItemList.addAll(tempFilter);
    }

    /**
     * Returns the live list, not a copy, so the view sees each rebuild.
     */
    public List<DocumentItem> getDocumentList() {
        return mFilteredItemList;
    }

    public List<Tag> getAllTag() {
        return mListAllTag;
    }

    public boolean isHeaderEnabled() {
        return headerEnabled;
    }

    public void setHeaderEnabled(boolean headerEnabled) {
        this.headerEnabled = headerEnabled;
    }

    /**
     * When no callback is set, the validating flag stays raised until a later call that has one.
     */
    public void notifyDataChange() {
        if (mDocumentCallBack != null) {
            mDocumentCallBack.onRefresh();
            if (validating) {
                mDocumentCallBack.onValidateData();
                validating = false;
            }
        }
    }

    /**
     * Rebuilds the shown list from the full list, which discards any search results currently
     * shown, then adds headers if enabled.
     */
    public void validateData() {
        validating = true;
        mFilteredItemList.clear();
        mFilteredItemList.addAll(mDocumentItemList);
        if (headerEnabled)
            generateHeaders(mFilteredItemList);
        notifyDataChange();
    }

    /**
     * Duplicate check covers only loaded items of the same kind and uses exact, case-sensitive
     * equals. It returns false without renaming on a clash. An item that is neither a folder nor a
     * document, such as a header, changes nothing and returns true.
     */
    public boolean rename(DocumentItem item, String newName) {
        if (item.isDocument()) {
            if (checkExistence(newName, false)) {
                return false;
            } else {
                item.setName(newName);
                mDocumentManager.updateDocument((Document) item.getDocument());
            }
        } else if (item.isFolder()) {
            if (checkExistence(newName, true)) {
                return false;
            } else {
                item.setName(newName);
                mDocumentManager.renameFolder(((Folder) item.getDocument()).getId(), ((Folder) item.getDocument()).getName());
            }
        }
        validateData();
        return true;
    }

    /**
     * Removes the item from both lists by equality, then deletes it in storage. Nothing is sent to
     * the view here, so the caller refreshes.
     */
    public void delete(DocumentItem item) {
        mDocumentItemList.remove(item);
        mFilteredItemList.remove(item);
        if (item.isDocument()) {
            mDocumentManager.deleteDocument(((Document) item.getDocument()).getId());
        } else if (item.isFolder()) {
            mDocumentManager.deleteFolder(((Folder) item.getDocument()));
        }
    }

    public void deleteSelected() {
        // Items are gathered first because delete removes from mDocumentItemList, and removing
        // while iterating it would throw ConcurrentModificationException.
        ArrayList<DocumentItem> removeList = new ArrayList<>();
        for (DocumentItem item : mDocumentItemList) {
            if (item.isSelected()) {
                removeList.add(item);
            }
        }
        for (DocumentItem item : removeList) {
            delete(item);
        }
    }

    /**
     * Selects only documents; folders keep their state.
     */
    public void selectAll() {
        for (DocumentItem item : mDocumentItemList) {
            if (item.isDocument())
                item.setSelected(true);
        }
        notifyDataChange();
    }

    public void deselectAll() {
        for (DocumentItem item : mDocumentItemList) {
            if (item.isDocument())
                item.setSelected(false);
        }
        notifyDataChange();
    }

    /**
     * A null target item gives a null target folder for copyDocuments. Only selected documents are
     * copied. When none are selected, nothing runs and the callback is never called. Example:
     * three selected documents of 200 pages each make 600 > 500, so every callback gets
     * isUseDialog true.
     */
    public void copy(DocumentItem folder, IDocumentListViewCallback.DocumentCopyCallback callback) {
        Folder copiedFolder = null;
        if (folder != null) {
            copiedFolder = (Folder) folder.getDocument();
        }
        ArrayList<Document> selectedDocList = new ArrayList<>();
        for (DocumentItem item : mDocumentItemList) {
            if (item.isSelected() && item.isDocument()) {
                selectedDocList.add((Document) item.getDocument());
            }
        }
        if (selectedDocList.size() > 0) {
            int countPage = getCountPageDocumentSelected(selectedDocList);
            boolean isUseDialog = countPage > NUMBER_OF_PAGES_FOR_SHOWING_DIALOG;
            mDocumentManager.copyDocuments(selectedDocList, copiedFolder, new DocumentManager.CopyCallback() {
                @Override
                public void onPrepared(int totalFile) {
                    callback.onDocsCopyPrepare(isUseDialog, totalFile);
                }

                @Override
                public void onCopiedFile(int copiedFile, int totalFile) {
                    callback.onDocsCopying(isUseDialog, copiedFile);
                }

                @Override
                public void onFinish() {
                    callback.onDocsCopySuccess(isUseDialog);
                }

                @Override
                public void onFailed() {
                    callback.onDocsCopyFailed(isUseDialog);
                }
            });
        }
    }

    public Folder findFolder(long folderId) {
        return mDocumentManager.findFolder(folderId);
    }

    /**
     * Builds an item the same way load does, with its item count; returns null when no folder has
     * that id.
     */
    public DocumentItem<Folder> findFolderItem(long folderId) {
        Folder folder = mDocumentManager.findFolder(folderId);
        if (folder == null) {
            return null;
        }
        DocumentItem item = new DocumentItem<>(folder);
        item.setId(folder.getId());
        item.setCount(mDocumentManager.countInFolder(folder.getId()));
        return item;
    }

    /**
     * Unwraps the target item's Folder; a null item moves into a null folder.
     */
    public void move(DocumentItem folder, IDocumentListViewCallback.DocumentCopyCallback callback) {
        if (folder != null) {
            move((Folder) folder.getDocument(), callback);
        } else {
            move((Folder) null, callback);
        }
    }

    /**
     * Runs synchronously on the calling thread. onDocsCopyPrepare receives the number of selected
     * Documents, but the loop casts every selected item, so all selected items must be documents.
     * Progress reports zero-based indexes: three documents report 0, 1, 2, then success.
     */
    private void move(Folder folder, IDocumentListViewCallback.DocumentCopyCallback callback) {
        List<DocumentItem> selectedItemList = getSelectedDocumentList();
        List<Document> selectedDocList = new ArrayList<>();
        for (DocumentItem item : selectedItemList) {
            if (item.getDocument() instanceof Document) {
                selectedDocList.add((Document) item.getDocument());
            }
        }
        int countPage = getCountPageDocumentSelected(selectedDocList);
        boolean isUseDialog = countPage > NUMBER_OF_PAGES_FOR_SHOWING_DIALOG;
        callback.onDocsCopyPrepare(isUseDialog, selectedDocList.size());
        for (int index = 0; index < selectedItemList.size(); index++) {
            mDocumentManager.moveDocument((Document) selectedItemList.get(index).getDocument(), folder);
            callback.onDocsCopying(isUseDialog, index);
        }
        callback.onDocsCopySuccess(isUseDialog);
    }

    /**
     * Every selected item is cast to Document, so only documents may be selected. Returns true
     * when mergeDocument returns a non-null result.
     */
    public boolean merge(String name, Folder folder, boolean isDeleteOriginalFile) {
        List<Document> selectedDocList = new ArrayList<>();
        for (DocumentItem item : mDocumentItemList) {
            if (item.isSelected()) {
                selectedDocList.add((Document) item.getDocument());
            }
        }
        return mDocumentManager.mergeDocument(selectedDocList, name, folder, isDeleteOriginalFile) != null;
    }

    /**
     * The name is checked only against folders in the currently loaded list. On success, the
     * parent is reloaded so the new folder appears and filtering and sorting apply again.
     */
    public boolean createFolder(String name, Folder parent) {
        if (checkExistence(name, true)) {
            return false;
        } else {
            mDocumentManager.createFolder(name, parent);
            load(parent);
            return true;
        }

    }

    /**
     * Exact, case-sensitive match against loaded items of the requested kind; header items never
     * match because they are neither kind.
     */
    private boolean checkExistence(String name, boolean isFolder) {
        for (DocumentItem item : mDocumentItemList) {
            if (isFolder) {
                if (item.isFolder() && item.getName().equals(name)) {
                    return true;
                }
            } else {
                if (item.isDocument() && item.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts folders and documents but no headers; countFiltered may include headers and search
     * filtering.
     */
    public int count() {
        return mDocumentItemList.size();
    }

    public int countFiltered() {
        return mFilteredItemList.size();
    }

    /**
     * Keeps the current sort order of mDocumentItemList and may include folders.
     */
    public List<DocumentItem> getSelectedDocumentList() {
        List<DocumentItem> selectedList = new ArrayList<>();
        for (DocumentItem item : mDocumentItemList) {
            if (item.isSelected()) {
                selectedList.add(item);
            }
        }
        return selectedList;
    }

    public int countSelected() {
        return getSelectedDocumentList().size();
    }

    public int countDocument() {
        int count = 0;
        for (DocumentItem item : mDocumentItemList) {
            if (item.isDocument()) {
                count++;
            }
        }
        return count;
    }

    /**
     * A null filter shows the localized "All" string; the default tag itself carries the literal
     * name "All".
     */
    public String getFilteringTagName() {
        return filteringTag == null ? context.getString(R.string.all) : filteringTag.getName();
    }

    public Tag getFilteringTag() {
        return filteringTag;
    }

    /**
     * Does not reload; the new tag takes effect on the next load(Folder), and null falls back to
     * the default there.
     */
    public void setFilteringTag(Tag filteringTag) {
        this.filteringTag = filteringTag;
    }

    public Tag getDefaultTag() {
        return defaultTag;
    }

    public List<DocumentItem> getListFolder() {
        return mListFolder;
    }

    /**
     * The enum name is the value stored under KEY_SORT_TYPE and read back with valueOf in sort().
     */
    public enum SortType {
        NAME,
        MODIFIED,
        CREATED
    }


}
