/*
 * Wraps a folder or document entity for list display and adds selection, header grouping, a count,
 * an id and tag text. The name and time accessors check the wrapped object's runtime type and cast
 * it to Folder or Document, so any other T gives null or -1. setTagList keeps the list and a
 * joined string in step, so tags should be changed through it.
 */
package com.zalrorio.documentscanner.viewcallbacks.document;

import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Folder;
import com.zalrorio.documentscanner.model.entities.Tag;

import java.util.ArrayList;
import java.util.List;

public class DocumentItem<T> {
    private T document;
    private List<Tag> tagList;
    private String previewPath;
    /**
     * Empty until setTagList runs; getTagsInline reads this cached string, not the list.
     */
    private String tagInline = "";
    /**
     * Along with headerTime and id, a null or -1 here means no value has been set yet.
     */
    private String headerChar = null;
    private long headerTime = -1;
    private long id = -1;
    private boolean selected;
    private boolean header;
    private int count;

    /**
     * Leaves document and tagList null, so getTagList returns null until setTagList is called.
     */
    public DocumentItem() {
    }

    public DocumentItem(T doc) {
        this.document = doc;
        tagList = new ArrayList<>();
    }

    public boolean isFolder() {
        return document instanceof Folder;
    }

    public boolean isDocument() {
        return document instanceof Document;
    }

    /**
     * Returns null when the wrapped object is neither a Folder nor a Document, including when it
     * is null.
     */
    public String getName() {
        if (isFolder()) {
            return ((Folder) document).getName();
        } else if (isDocument()) {
            return ((Document) document).getName();
        }
        return null;
    }

    /**
     * Does nothing for any other wrapped type.
     */
    public void setName(String name) {
        if (isFolder()) {
            ((Folder) document).setName(name);
        } else if (isDocument()) {
            ((Document) document).setName(name);
        }
    }

    /**
     * Returns -1 for an unrecognised or null wrapped object, as getModifiedTime does.
     */
    public long getCreatedTime() {
        if (isFolder()) {
            return ((Folder) document).getCreated();
        } else if (isDocument()) {
            return ((Document) document).getCreated();
        }
        return -1;
    }

    public long getModifiedTime() {
        if (isFolder()) {
            return ((Folder) document).getModified();
        } else if (isDocument()) {
            return ((Document) document).getModified();
        }
        return -1;
    }

    public int getCount() {
        return count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public String getHeaderChar() {
        return headerChar;
    }

    public void setHeaderChar(String headerChar) {
        this.headerChar = headerChar;
    }

    public long getHeaderTime() {
        return headerTime;
    }

    public void setHeaderTime(long headerTime) {
        this.headerTime = headerTime;
    }

    public T getDocument() {
        return document;
    }

    public void setDocument(T document) {
        this.document = document;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<Tag> getTagList() {
        return tagList;
    }

    /**
     * Joins tag names with " | " and adds no trailing separator: tags A, B, C become "A | B | C",
     * and an empty list gives "". A null list fails on size().
     */
    public void setTagList(List<Tag> tagList) {
        this.tagList = tagList;
        StringBuilder sb = new StringBuilder();
        for (int i = 0 ; i < tagList.size() ; i++){
            Tag tag = tagList.get(i);
            sb.append(tag.getName());
            if(i < tagList.size() - 1){
                sb.append(" | ");
            }
        }
        tagInline = sb.toString();
    }

    public void setPreviewPath(String path){
        this.previewPath = path;
    }

    public String getTagsInline(){
        return tagInline;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
