/*
 * Maps Tag objects to and from tag table rows and adds tag lookups on top of the inherited
 * ContextTable operations. convert and extract mirror each other: id and name go to the _id and
 * name columns and come back the same way. Lookups by document or by name go through the inherited
 * find and findAll. Default tag names are read from the app's string resources through the stored
 * context.
 */
package com.zalrorio.documentscanner.model.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Tag;

import java.util.List;

class TagTableImpl extends ContextTable<Tag> implements TagTable {

    public TagTableImpl(Context context) {
        super(context);
    }

    @Override
    public ContentValues convert(Tag tag) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, tag.getId());
        values.put(COLUMN_NAME, tag.getName());
        return values;
    }

    @Override
    public String getKey(Tag entity) {
        return String.valueOf(entity.getId());
    }

    @Override
    public Tag extract(Cursor cursor) {
        // getColumnIndex returns -1 for a column the cursor lacks, so the query feeding this must
        // select both _id and name.
        int idIndex = cursor.getColumnIndex(COLUMN_ID);
        int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
        Tag tag = new Tag();
        tag.setId(cursor.getLong(idIndex));
        tag.setName(cursor.getString(nameIndex));
        return tag;
    }

    @Override
    public List<Tag> getTagInDoc(Document document) {
        // Copies the boxed Long ids into a primitive array for find. A document with no tags gives
        // an empty array. Result order and the handling of unknown ids are up to find.
        int size = document.getTagIdList().size();
        long[] tagIdArr = new long[size];
        for (int i = 0; i < size; i++) {
            tagIdArr[i] = document.getTagIdList().get(i);
        }
        return find(tagIdArr);
    }

    @Override
    public boolean isTag(String tagName, DefaultTag defaultTag) {
        if (tagName != null) {
            String defaultTagName = getDefaultTagName(defaultTag);
            return tagName.equals(defaultTagName);
        } else {
            return false;
        }
    }

    @Override
    public Tag getTagByName(String name) {
        // Loads every tag and scans them in order. The first exact, case-sensitive name match
        // wins, and the method returns null if no tag matches.
        List<Tag> tagList = findAll();
        for (Tag tag : tagList) {
            if (tag.getName().equals(name)) {
                return tag;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return TABLE_NAME;
    }

    @Override
    public String getPrimaryColumn() {
        return COLUMN_ID;
    }

    @Override
    public String getDefaultTagName(DefaultTag tag) {
        switch (tag) {
            case UNGROUPED:
                return context.getResources().getString(R.string.tag_ungrouped);
            case NOTE:
                return context.getResources().getString(R.string.tag_note);
            case XXX:
                return context.getResources().getString(R.string.tag_xxx);
            case PPT:
                return context.getResources().getString(R.string.tag_ppt);
            case ID_CARD:
                return context.getResources().getString(R.string.tag_id_card);
            case DOCUMENT:
                return context.getResources().getString(R.string.tag_document);
            case WHITEBOARD:
                return context.getResources().getString(R.string.tag_whiteboard);
            case BUSINESS_CARD:
                return context.getResources().getString(R.string.tag_business_card);
        }
        // Reached only by a DefaultTag constant that has no case above.
        return null;
    }
}
