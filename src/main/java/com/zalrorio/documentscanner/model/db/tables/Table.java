/*
 * Generic contract for one table of stored entities: shared table names, column type kinds, lookup
 * by numeric id or string key, listing, insert, update, delete, clearing, and turning a cursor row
 * into an entity.
 */
package com.zalrorio.documentscanner.model.db.tables;

import android.database.Cursor;

import java.util.List;

public interface Table<T> {
    String TBL_DOCUMENT = "tbl_document";
    String TBL_PAGE = "tbl_page";
    String TBL_FOLDER = "tbl_folder";
    String TBL_TAG = "tbl_tag";
    String TBL_IMAGE_SOURCE = "tbl_image_source";
    String TBL_IMAGE_FLOATING = "tbl_image_floating";

    enum ColumnType {

        INTEGER,
        TEXT,
        FLOAT,
        LONG,
        REAL;
    }

    T get(long id);

    T get(String key);

    List<T> find(long[] ids);

    List<T> findAll();

    long insert(T data);

    boolean update(T data);

    boolean delete(long id);

    boolean delete(String key);

    void clear();

    /**
     * Converts the cursor's current row only; callers move the cursor themselves.
     */
    T extract(Cursor cursor);

}
