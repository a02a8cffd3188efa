/*
 * Declares the folder table's contract: the table name and columns for id, name, parent id and
 * timestamps, each paired with a type string from a Table.ColumnType constant's name, plus a query
 * that lists the folders under a parent.
 */
package com.zalrorio.documentscanner.model.db.tables;

import com.zalrorio.documentscanner.model.entities.Folder;

import java.util.List;

public interface FolderTable extends Table<Folder> {
    String TABLE_NAME = "tbl_folder";
    String COLUMN_ID = "_id";
    String COLUMN_ID_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_NAME = "name";
    String COLUMN_NAME_TYPE = Table.ColumnType.TEXT.name();

    String COLUMN_PARENT_ID = "parent_id";
    String COLUMN_PARENT_ID_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_CREATED = "created";
    String COLUMN_CREATED_TYPE = Table.ColumnType.LONG.name();

    String COLUMN_MODIFIED = "modified";
    String COLUMN_MODIFIED_TYPE = Table.ColumnType.LONG.name();

    List<Folder> listSubfolder(long parentId);
}
