/*
 * Keeps a reference count per image path, with the path itself as primary key. updateRefCount
 * applies count changes through the inherited get, insert and update, inserting unseen paths and
 * adding to known ones. Entries whose count is zero or less count as redundant and can be listed
 * or deleted in bulk.
 */
package com.zalrorio.documentscanner.model.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalrorio.documentscanner.model.entities.ImageSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class ImageSourceTableImpl extends ContextTable<ImageSource> implements ImageSourceTable {
    public ImageSourceTableImpl(Context context) {
        super(context);
    }

    @Override
    public ContentValues convert(ImageSource object) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PATH, object.getPath());
        values.put(COLUMN_REF_COUNT, object.getRefCount());
        return values;
    }

    @Override
    public String getKey(ImageSource object) {
        // String.valueOf turns a null path into the text "null", which is then the key that update
        // matches.
        return String.valueOf(object.getPath());
    }

    @Override
    public ImageSource extract(Cursor cursor) {
        int pathIndex = cursor.getColumnIndex(COLUMN_PATH);
        int refCountIndex = cursor.getColumnIndex(COLUMN_REF_COUNT);
        ImageSource source = new ImageSource();
        source.setPath(cursor.getString(pathIndex));
        source.setRefCount(cursor.getInt(refCountIndex));
        return source;
    }

    /**
     * Each map value is a delta added to the stored count, e.g. an existing count of 2 with delta
     * -2 becomes 0, while an unknown path with delta 1 is inserted with count 1. This method opens
     * no transaction, so a failure returns false at once and leaves earlier entries written.
     */
    @Override
    public boolean updateRefCount(HashMap<String, Integer> refCountUpdateMap) {
        Iterator<String> iterator = refCountUpdateMap.keySet().iterator();
        while (iterator.hasNext()) {
            String path = iterator.next();
            ImageSource source = get(path);
            if (source == null) {
                source = new ImageSource();
                source.setRefCount(refCountUpdateMap.get(path));
                source.setPath(path);
                long result = insert(source);
                // SQLiteDatabase.insert returns -1 on failure, so any non-positive result stops
                // the loop.
                if (result <= 0)
                    return false;
            } else {
                source.setRefCount(source.getRefCount() + refCountUpdateMap.get(path));
                boolean updateResult = update(source);
                if (!updateResult)
                    return false;
            }
        }
        return true;
    }

    @Override
    public boolean exist(String path) {
        ImageSource source = get(path);
        return source != null;
    }

    @Override
    public int getRefCount(String path) {
        // A missing path reports 0, the same value that marks an existing entry as redundant.
        ImageSource source = get(path);
        if (source != null)
            return source.getRefCount();
        else
            return 0;
    }

    @Override
    public List<ImageSource> getAllRedundancyImages() {
        // Zero and negative counts are both redundant, so deltas that overshoot below zero still
        // qualify.
        String sql = "SELECT * from " + this.getName() + " WHERE " + ImageSourceTable.COLUMN_REF_COUNT + "<=0";
        Cursor cursor = getDatabase().rawQuery(sql, new String[]{});
        List<ImageSource> result = new ArrayList<>();
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        ImageSource source = extract(cursor);
                        result.add(source);
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    @Override
    public void deleteAllRedundancyImages() {
        getDatabase().delete(getName(), String.format("%s<=0", ImageSourceTable.COLUMN_REF_COUNT), new String[]{});
    }

    @Override
    public String getName() {
        return TABLE_NAME;
    }

    @Override
    public String getPrimaryColumn() {
        return COLUMN_PATH;
    }

    /**
     * The path is the key and must be written on insert, so the inherited insert must not strip
     * the primary column.
     */
    @Override
    public boolean isAutoincrement() {
        return false;
    }
}
