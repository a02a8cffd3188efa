/*
 * Declares the document table's contract: its table name, each column name paired with a type
 * string taken from a Table.ColumnType constant's name, and three queries beyond the generic Table
 * operations that select or count documents by folder or by tag.
 */
package com.zalrorio.documentscanner.model.db.tables;

import com.zalrorio.documentscanner.model.entities.Document;

import java.util.List;

public interface DocumentTable extends Table<Document> {
    String TABLE_NAME = "tbl_document";
    String COLUMN_ID = "_id";
    String COLUMN_ID_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_NAME = "name";
    String COLUMN_NAME_TYPE = Table.ColumnType.TEXT.name();

    String COLUMN_MODIFIED = "modified";
    String COLUMN_MODIFIED_TYPE = Table.ColumnType.LONG.name();

    String COLUMN_CREATED = "created";
    String COLUMN_CREATED_TYPE = Table.ColumnType.LONG.name();

    String COLUMN_FOLDER_ID = "folder_id";
    String COLUMN_FOLDER_ID_TYPE = Table.ColumnType.INTEGER.name();

    String COLUMN_LOCKED = "is_locked";
    String COLUMN_LOCKED_TYPE = Table.ColumnType.INTEGER.name();

    /**
     * The tag list column holds tag ids as one delimited text value rather than as rows of a
     * separate table, so tag queries match on text.
     */
    String COLUMN_TAG_ID_LIST = "tag_id_list";
    String COLUMN_TAG_ID_LIST_TYPE = Table.ColumnType.TEXT.name();
    String COLUMN_PREVIEW_PATH = "preview_path";
    String COLUMN_PREVIEW_PATH_TYPE = Table.ColumnType.TEXT.name();
    String COLUMN_PDF_SIZE_SETTING = "COLUMN_PDF_SIZE_SETTING";
    String COLUMN_PDF_SIZE_SETTING_TYPE = Table.ColumnType.TEXT.name();

    /* filter document by folder */
    List<Document> filterByFolder(long folderId);

    /* filter document by tag */
    List<Document> filterByTag(long tagId);

    /* count number of document in a folder */
    int countInFolder(long folderId);

}
