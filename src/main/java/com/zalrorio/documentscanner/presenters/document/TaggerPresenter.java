/*
 * Keeps the tag state for a tagging screen over one or more documents. load fills a list of every
 * tag in the tag table and a selected list of the tags that all loaded documents share, leaving
 * out the ungrouped tag. The add, select, rename and delete methods then change the tag table, the
 * loaded documents and the two lists together, writing each changed document back through the
 * document table. Each add, remove or clear this class makes on either list goes through a private
 * helper, which then re-marks every item of the full list as selected or not by name.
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

public class TaggerPresenter {

  /**
   * Tags found on every loaded document, plus any tag selected since then; load leaves the
   * ungrouped tag out of this list.
   */
  private List<TagItem> mSelectedTagItemList = new ArrayList<>();
  private List<TagItem> mAllTagItemList = new ArrayList<>();
  private DocumentTable mDocumentTable;
  private TagTable mTagTable;
  /**
   * Fallback tag: a document that loses its last tag gets this one, and a document that gains a
   * tag through the add methods loses it.
   */
  private Tag mUngroupedTag;
  private List<Document> mDocuments;

  public TaggerPresenter() {
    this.mDocuments = new ArrayList<>();
    this.mDocumentTable = (DocumentTable) TableRegister.get().getTable("tbl_document");
    this.mTagTable = (TagTable) TableRegister.get().getTable("tbl_tag");
    // Resolved once here by its default name; load and the change methods compare ids against it.
    this.mUngroupedTag = this.mTagTable.getTagByName(this.mTagTable.getDefaultTagName(TagTable.DefaultTag.UNGROUPED));
  }

  /**
   * Returns false for an empty id array or when none of the ids match a document; in the second
   * case the full tag list has already been refilled and the selected list is left empty.
   */
  public boolean load(long[] docIds) {
    if (docIds.length == 0) {
      return false;
    }

    clearAllSelectedTagList();
    clearAllTagList();
    this.mDocuments.clear();

    // The full list is rebuilt from the table on every load; only the ungrouped tag is marked not
    // editable.
    for (Tag tag : mTagTable.findAll()) {
      TagItem tagItem = new TagItem(tag);
      if (tagItem.getId() == mUngroupedTag.getId()) {
        tagItem.editable = false;
      } else {
        tagItem.editable = true;
      }
      addTagToAllTagList(tagItem);
    }

    this.mDocuments = mDocumentTable.find(docIds);
    if (this.mDocuments.size() == 0) {
      return false;
    }

    // Intersects the tag ids of all documents in turn, e.g. [1,2,3], [2,3,4] and [3,5] give [2,3]
    // and then [3]; once the result is empty no later document can add to it, so the loop stops.
    List<Long> intersectedTagIdList = new ArrayList<>();
    intersectedTagIdList.addAll(mDocuments.get(0).getTagIdList());

    for (int i = 1; i < mDocuments.size(); ++i) {
      intersectedTagIdList = intersect(intersectedTagIdList, mDocuments.get(i).getTagIdList());
      if (intersectedTagIdList.size() == 0) {
        break;
      }
    }


    if (intersectedTagIdList.size() > 0) {
      // Unboxes the ids because the tag table lookup takes a long array.
      long[] intersectedTagIds = new long[intersectedTagIdList.size()];
      for (int i = 0; i < intersectedTagIdList.size(); ++i) {
        intersectedTagIds[i] = intersectedTagIdList.get(i);
      }

      for (Tag tag : mTagTable.find(intersectedTagIds)) {
        TagItem tagItem = new TagItem(tag);
        if (tag.getId() != this.mUngroupedTag.getId()) {
          addTagToSelectedTagList(tagItem);
        }
      }
    }

    return true;
  }

  /**
   * Keeps each element of the shorter list that the other list contains, in the shorter list's
   * order: first [5,6,7] and second [7,5] give [7,5]. Duplicates in the shorter list stay
   * duplicated.
   */
  private List<Long> intersect(List<Long> first, List<Long> second) {
    List<Long> intersection = new ArrayList<>();
    // shorterList holds the shorter list; on a tie it holds first.
    List<Long> shorterList = first.size() > second.size() ? second : first;

    for (int i = 0, n = shorterList.size(); i < n; ++i) {
      Long value = shorterList.get(i);
      // if the shorter list is first
      if (shorterList == first) {
        // if second contains the element of first
        if (second.contains(value)) {
          intersection.add(value);
        }
      } else {
        if (first.contains(value)) {
          intersection.add(value);
        }
      }
    }

    return intersection;
  }

  /**
   * The live lists are returned, so a caller that edits them skips the selected-flag sync.
   */
  public List<TagItem> getSelectedTagItemList() {
    return mSelectedTagItemList;
  }

  public List<TagItem> getAllTagItemList() {
    return mAllTagItemList;
  }

  /**
   * Add new tag or select existing tag
   */
  public boolean addTagName(String tagName) {
    // An unknown name is inserted into the tag table, placed at position 1 of the full list, and
    // then the method calls itself once so the now existing tag goes through the selecting branch.
    // Returns false if the insert gives an id below 1, if the tag is already selected, or if it is
    // missing from the full list.
    Tag existingTag = mTagTable.getTagByName(tagName);
    if (existingTag == null) {
      // add the new tag
      Tag newTag = new Tag();
      newTag.setName(tagName);
      long newTagId = mTagTable.insert(newTag);
      if (newTagId < 1) {
        return false;
      }

      newTag.setId(newTagId);
      addTagToAllTagList(1, new TagItem(newTag));

      return addTagName(tagName);
    }

    TagItem selectedTag = getSelectedTagByName(tagName);
    if (selectedTag == null) {
      TagItem tag = getTagByName(tagName);
      if (tag != null) {
        // Only documents lacking the tag are changed: each drops the ungrouped tag, gains this one
        // and is written back.
        List<Document> documentNotAssignedNewTagList = getDocumentsNotAssignedByTagId(tag.getId());
        for (Document document : documentNotAssignedNewTagList) {
          document.removeTagId(mUngroupedTag.getId());
          document.addTagId(tag.getId());
          mDocumentTable.update(document);
        }

        addTagToSelectedTagList(0, tag);
        return true;
      }
    }

    return false;
  }

  /**
   * Unselects the tag and strips it from the loaded documents that carry it; a document left with
   * no tags, e.g. [4] after removing 4, becomes [ungrouped]. The tag itself stays in the table.
   */
  public boolean deleteSelectedTagName(String tagName) {
    TagItem selectedTagItem = getSelectedTagByName(tagName);
    if (null == selectedTagItem) {
      return false;
    }

    removeTagFromSelectedTagList(selectedTagItem);
    List<Document> assignedDocuments = getDocumentsAssignedByTagId(selectedTagItem.getId());
    for (Document document : assignedDocuments) {
      document.removeTagId(selectedTagItem.getId());
      if (document.getTagIdList().size() == 0) {
        document.addTagId(mUngroupedTag.getId());
      }

      mDocumentTable.update(document);
    }

    return true;
  }

  /**
   * The rename is refused when any tag in the table already has the new name, which includes
   * keeping the current name. The tag is looked up in the full list, and matching items in both
   * lists are renamed once the table update succeeds.
   */
  public boolean updateTagName(long tagId, String tagName) {
    Tag tag = getTagById(tagId);
    if (null != tag) {
      if (this.mTagTable.getTagByName(tagName) == null) {
        tag.setName(tagName);
        if (mTagTable.update(tag)) {
          for (TagItem tagItem : mSelectedTagItemList) {
            if (tagItem.getId() == tagId) {
              tagItem.setName(tagName);
            }
          }

          for (TagItem tagItem : mAllTagItemList) {
            if (tagItem.getId() == tagId) {
              tagItem.setName(tagName);
            }
          }
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Works like the selecting branch of addTagName but never creates a tag: an unknown or already
   * selected name returns false.
   */
  public boolean addSelectedTag(String tagName) {
    Tag existingTag = mTagTable.getTagByName(tagName);
    if (existingTag == null) {
      return false;
    }

    TagItem selectedTag = getSelectedTagByName(tagName);
    if (selectedTag != null) {
      return false;
    }

    selectedTag = new TagItem(existingTag);
    for (Document document : mDocuments) {
      if (!document.getTagIdList().contains(existingTag.getId())) {
        document.removeTagId(mUngroupedTag.getId());
        document.addTagId(existingTag.getId());

        mDocumentTable.update(document);
      }
    }

    addTagToSelectedTagList(0, selectedTag);

    return true;
  }

  /**
   * Deletes the tag from the table first; only if that succeeds are the stored documents carrying
   * it rewritten, with the ungrouped tag added to any left empty.
   */
  public boolean deleteTagName(String tagName) {
    Tag existingTag = mTagTable.getTagByName(tagName);
    if (existingTag == null) {
      return false;
    }

    if (mTagTable.delete(existingTag.getId())) {
      List<Document> documents = mDocumentTable.filterByTag(existingTag.getId());
      for (Document document : documents) {
        document.removeTagId(existingTag.getId());
        if (document.getTagIdList().size() == 0) {
          document.addTagId(mUngroupedTag.getId());
        }

        mDocumentTable.update(document);
      }

      // deleteSelectedTagName cleans the loaded documents when the tag was selected; the loop
      // after it covers loaded documents that still carry the tag, and edits them only in memory.
      deleteSelectedTagName(existingTag.getName());
      for (Document document : getDocumentsAssignedByTagId(existingTag.getId())) {
        document.removeTagId(existingTag.getId());
        if (document.getTagIdList().size() == 0) {
          document.addTagId(mUngroupedTag.getId());
        }
      }
      removeTagFromAllTagList(existingTag);

      return true;
    }

    return false;
  }

  /*
  ----------- SELECTED TAG LIST ------------
   */
  private TagItem getSelectedTagByName(String tagName) {
    // Match is exact and case-sensitive; the first match wins.
    for (TagItem tag : mSelectedTagItemList) {
      if (tag.getName().equals(tagName)) {
        return tag;
      }
    }

    return null;
  }

  /*
  ----------- TAG LIST ------------
   */
  private TagItem getTagByName(String tagName) {
    // Same exact, first-match name lookup as for the selected list, but over the full list.
    for (TagItem tag : mAllTagItemList) {
      if (tag.getName().equals(tagName)) {
        return tag;
      }
    }

    return null;
  }

  /**
   * Both document filters look only at the documents held from load, not at the whole table.
   */
  private List<Document> getDocumentsNotAssignedByTagId(long tagId) {
    List<Document> filteredDocuments = new ArrayList<>();
    for (Document document : mDocuments) {
      if (!document.getTagIdList().contains(tagId)) {
        filteredDocuments.add(document);
      }
    }

    return filteredDocuments;
  }

  private List<Document> getDocumentsAssignedByTagId(long tagId) {
    List<Document> filteredDocuments = new ArrayList<>();
    for (Document document : mDocuments) {
      if (document.getTagIdList().contains(tagId)) {
        filteredDocuments.add(document);
      }
    }

    return filteredDocuments;
  }

  /**
   * Returns the matching item of the full list typed as Tag, so changes made to it show in that
   * list.
   */
  private Tag getTagById(long tagId) {
    for (TagItem tag : mAllTagItemList) {
      if (tag.getId() == tagId) {
        return tag;
      }
    }

    return null;
  }

  /**
   * Recomputes tabNameSelected on every item of the full list by name lookup in the selected list;
   * it runs after each list change and costs full size times selected size comparisons.
   */
  private void syncBetweenSelectedTagListAndAllTagList() {
    for (TagItem tagItem : mAllTagItemList) {
      TagItem selectedTag = getSelectedTagByName(tagItem.getName());
      if (null == selectedTag) {
        tagItem.tabNameSelected = false;
      } else {
        tagItem.tabNameSelected = true;
      }
    }
  }

  private void addTagToSelectedTagList(TagItem tag) {
    mSelectedTagItemList.add(tag);
    syncBetweenSelectedTagListAndAllTagList();
  }

  private void addTagToSelectedTagList(int index, TagItem tag) {
    mSelectedTagItemList.add(index, tag);
    syncBetweenSelectedTagListAndAllTagList();
  }

  private void removeTagFromSelectedTagList(Tag tag) {
    // Removes by equality with a new TagItem built from the tag, not by reference.
    mSelectedTagItemList.remove(new TagItem(tag));
    syncBetweenSelectedTagListAndAllTagList();
  }

  private void clearAllTagList() {
    mAllTagItemList.clear();
    syncBetweenSelectedTagListAndAllTagList();
  }

  private void clearAllSelectedTagList() {
    mSelectedTagItemList.clear();
    syncBetweenSelectedTagListAndAllTagList();
  }

  private void addTagToAllTagList(TagItem tag) {
    mAllTagItemList.add(tag);
    syncBetweenSelectedTagListAndAllTagList();
  }

  private void addTagToAllTagList(int index, TagItem tag) {
    mAllTagItemList.add(index, tag);
    syncBetweenSelectedTagListAndAllTagList();
  }

  private void removeTagFromAllTagList(Tag tag) {
    mAllTagItemList.remove(new TagItem(tag));
    syncBetweenSelectedTagListAndAllTagList();
  }
}
