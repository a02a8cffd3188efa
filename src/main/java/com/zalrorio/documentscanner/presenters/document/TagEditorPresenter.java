/*
 * Manages tags for the tag editor. The document and tag tables come from TableRegister, and the
 * tags are cached as TagItems. Add, rename and delete check names against the cache and then write
 * to the tag table. Deleting a tag also removes it from every document that carries it, falling
 * back to the ungrouped tag.
 */
package com.zalrorio.documentscanner.presenters.document;

import com.zalrorio.documentscanner.model.db.tables.DocumentTable;
import com.zalrorio.documentscanner.model.db.tables.TableRegister;
import com.zalrorio.documentscanner.model.db.tables.TagTable;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Tag;
import com.zalrorio.documentscanner.viewcallbacks.document.TagItem;

import java.util.ArrayList;
import java.util.List;

public class TagEditorPresenter {
    private DocumentTable mDocumentTable;
    private TagTable mTagTable;
    private Tag mUngroupedTag;
    private List<TagItem> mAllTagItemList = new ArrayList<>();

    public TagEditorPresenter() {
        mDocumentTable = (DocumentTable) TableRegister.get().getTable("tbl_document");
        mTagTable = (TagTable) TableRegister.get().getTable("tbl_tag");
        // The ungrouped tag is found by its default name; it marks the item that can't be edited
        // and is the fallback tag for documents.
        mUngroupedTag = mTagTable.getTagByName(mTagTable.getDefaultTagName(TagTable.DefaultTag.UNGROUPED));
    }

    /**
     * The name and id lookups search only this cache, so load must run before any edit.
     */
    public void load() {
        mAllTagItemList.clear();

        for (Tag tag : mTagTable.findAll()) {
            TagItem item = new TagItem(tag);
            // Only the ungrouped tag is marked as not editable.
            if (item.getId() == mUngroupedTag.getId()) {
                item.editable = false;
            } else {
                item.editable = true;
            }
            mAllTagItemList.add(item);
        }
    }

    /**
     * Rejects names already cached, using case-sensitive equals. An insert id below 1 counts as
     * failure, and the cache is left unchanged.
     */
    public boolean addTagName(String newTagName) {
        TagItem tagItem = findTagItemByName(newTagName);
        if(tagItem != null)
            return false;

        Tag tag = new Tag();
        tag.setName(newTagName);
        long tagId = mTagTable.insert(tag);

        if(tagId < 1)
            return false;

        tag.setId(tagId);
        mAllTagItemList.add(new TagItem(tag));

        return true;
    }

    /**
     * Returns false when the id is not loaded or another loaded tag already has the new name.
     */
    public boolean updateTagName(long tagId, String newTagName) {
        // The cached item is renamed before the table update is written.
        TagItem tagItem = findTagItemById(tagId);

        if(tagItem == null || findTagItemByName(newTagName) != null)
            return false;

        tagItem.setName(newTagName);
        mTagTable.update(tagItem);

        return true;
    }

    public boolean deleteTagName(String tagName) {
        TagItem tagItem = findTagItemByName(tagName);

        if(tagItem != null) {
            // The cache and the documents change only after the table delete succeeds.
            if(mTagTable.delete(tagItem.getId())) {
                List<Document> documentList = mDocumentTable.filterByTag(tagItem.getId());

                for(Document document : documentList) {
                    document.removeTagId(tagItem.getId());

                    // A document tagged only with the deleted tag ends up with the ungrouped tag,
                    // so no document is left with no tags.
                    if(document.getTagIdList().size() == 0) { //set as ungrouped tag by default
                        document.addTagId(mUngroupedTag.getId());
                    }

                    mDocumentTable.update(document);
                }

                mAllTagItemList.remove(tagItem);
                return true;
            }
        }

        return false;
    }

    private TagItem findTagItemById(long tagId) {
        for(TagItem item : mAllTagItemList) {
            if(item.getId() == tagId)
                return item;
        }

        return null;
    }

    private TagItem findTagItemByName(String tagName) {
        for(TagItem item : mAllTagItemList) {
            if(item.getName().equals(tagName))
                return item;
        }

        return null;
    }

    /**
     * The returned list is the live cache, so later edits show up in it.
     */
    public List<TagItem> getAllTagItemList() {
        return mAllTagItemList;
    }
}
