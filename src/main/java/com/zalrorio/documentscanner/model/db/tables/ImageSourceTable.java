/*
 * Declares a table of image paths with reference counts, keyed by path, with operations to adjust
 * counts in bulk, look up a path, and list or delete entries whose count has dropped to zero or
 * below.
 */
package com.zalrorio.documentscanner.model.db.tables;

import com.zalrorio.documentscanner.model.entities.ImageSource;

import java.util.HashMap;
import java.util.List;

public interface ImageSourceTable extends Table<ImageSource> {
    String TABLE_NAME = "tbl_image_source";
    String COLUMN_PATH = "path";
    String COLUMN_PATH_TYPE = Table.ColumnType.TEXT.name();

    String COLUMN_REF_COUNT = "ref_count";
    String COLUMN_REF_COUNT_TYPE = Table.ColumnType.INTEGER.name();

    boolean updateRefCount(HashMap<String, Integer> refCountUpdateMap);

    boolean exist(String path);

    int getRefCount(String path);

    List<ImageSource> getAllRedundancyImages();

    void deleteAllRedundancyImages();
}
