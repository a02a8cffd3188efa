/*
 * Converts Folder objects to and from rows of the folder table, storing the parent as an id and
 * rebuilding it as a Folder object on read. extract looks the parent up again through the
 * inherited get, so reading one folder loads its whole chain of ancestors, one query per level.
 * listSubfolder selects the direct children of a given parent id.
 */
package com.zalrorio.documentscanner.model.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalrorio.documentscanner.model.entities.Folder;

import java.util.ArrayList;
import java.util.List;

class FolderTableImpl extends ContextTable<Folder> implements FolderTable {
    public FolderTableImpl(Context context) {
        super(context);
    }

    @Override
    public ContentValues convert(Folder object) {
        ContentValues result = new ContentValues();
        result.put(COLUMN_ID, Long.valueOf(object.getId()));
        // A folder without a parent is stored with parent id -1, which extract reads back as no
        // parent.
        if (object.getParentFolder() == null)
            result.put(COLUMN_PARENT_ID, -1);
        else
            result.put(COLUMN_PARENT_ID, Long.valueOf(object.getParentFolder().getId()));
        result.put(COLUMN_CREATED, Long.valueOf(object.getCreated()));
        result.put(COLUMN_NAME, object.getName());
        result.put(COLUMN_MODIFIED, Long.valueOf(object.getModified()));
        return result;
    }

    @Override
    public String getKey(Folder object) {
        return String.valueOf(object.getId());
    }

    @Override
    public Folder extract(Cursor cursor) {
        int idColumnIndex = cursor.getColumnIndex(COLUMN_ID);
        int parentIdColumnIndex = cursor.getColumnIndex(COLUMN_PARENT_ID);
        int createdColumnIndex = cursor.getColumnIndex(COLUMN_CREATED);
        int nameColumnIndex = cursor.getColumnIndex(COLUMN_NAME);
        int modifiedColumnIndex = cursor.getColumnIndex(COLUMN_MODIFIED);

        Folder folder = new Folder();
        folder.setId(cursor.getInt(idColumnIndex));
        int parentId = cursor.getInt(parentIdColumnIndex);
        // Only positive ids are followed, so -1 and 0 give a null parent. get(parentId) runs
        // extract on the parent row in turn, so a folder with two ancestors costs two extra
        // queries; a parent id with no matching row also yields null.
        if (parentId > 0) {
            folder.setParentFolder(get(parentId));
        } else {
            folder.setParentFolder(null);
        }
        folder.setCreated(cursor.getLong(createdColumnIndex));
        folder.setModified(cursor.getLong(modifiedColumnIndex));
        String name = cursor.getString(nameColumnIndex);
        folder.setName(name == null ? "" : name);
        return folder;
    }

    @Override
    public List<Folder> listSubfolder(long parentId) {
        List<Folder> result = new ArrayList<>();
        // Matches direct children only; passing -1 lists the top-level folders, since that is the
        // value convert stores for them.
        String sql = "SELECT * FROM " + this.getName() + " WHERE " + COLUMN_PARENT_ID + "=?";
        Cursor cursor = getDatabase().rawQuery(sql, new String[]{String.valueOf(parentId)});
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Folder folder = extract(cursor);
                    result.add(folder);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (!cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    @Override
    public String getName() {
        return TABLE_NAME;
    }

    @Override
    public String getPrimaryColumn() {
        return COLUMN_ID;
    }
}
