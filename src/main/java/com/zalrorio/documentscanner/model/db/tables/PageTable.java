/*
 * Defines the contract for the page table: column names and their type names for stored pages,
 * plus per-document queries and batch insert, delete and update on top of the generic Table
 * operations. The batch insert and row-only update report progress through UpdatePageListener.
 */
package com.zalrorio.documentscanner.model.db.tables;

import com.zalrorio.documentscanner.model.entities.Page;

import java.util.List;
import java.util.Set;

public interface PageTable extends Table<Page> {
    String TABLE_NAME = Table.TBL_PAGE;
    String COLUMN_ID = "_id";
    String COLUMN_NAME = "name";
    String COLUMN_NOTE = "note";
    String COLUMN_DOC_ID = "doc_id";
    String COLUMN_ORIGINAL_IMAGE_PATH = "original_image_path";
    String COLUMN_MIXED_IMAGE_PATH = "mixed_image_path";
    String COLUMN_THUMBNAIL_MIXED_IMAGE_PATH = "thumbnail_mixed_image_path";
    String COLUMN_POSITION = "position";
    String COLUMN_ANTI_COUNTERFEIT = "anti_counterfeit";
    String COLUMN_DETECTED_REGION = "detected_region";
    /**
     * The stored column is spelled "orc_text"; always refer to it through this constant so that
     * queries match the schema.
     */
    String COLUMN_OCR_TEXT = "orc_text";

    /**
     * Each of these four columns holds a whole floating image flattened into one
     * semicolon-separated string, so each is typed TEXT.
     */
    String COLUMN_SIGNATURE_IMAGE = "signature_image";
    String COLUMN_CROPPED_IMAGE = "cropped_image";
    String COLUMN_HIGHLIGHT_IMAGE = "highlight_image";
    String COLUMN_TEXT_MARK = "text_mark";


    /**
     * Each type string is the enum constant's name; for example, ColumnType.INTEGER.name() gives
     * "INTEGER".
     */
    String COLUMN_ID_TYPE = ColumnType.INTEGER.name();
    String COLUMN_NAME_TYPE = ColumnType.TEXT.name();
    String COLUMN_NOTE_TYPE = ColumnType.TEXT.name();
    String COLUMN_DOC_ID_TYPE = ColumnType.INTEGER.name();
    String COLUMN_ORIGINAL_IMAGE_PATH_TYPE = ColumnType.TEXT.name();
    String COLUMN_MIXED_IMAGE_PATH_TYPE = ColumnType.TEXT.name();
    String COLUMN_THUMBNAIL_MIXED_IMAGE_PATH_TYPE = ColumnType.TEXT.name();
    String COLUMN_POSITION_TYPE = ColumnType.INTEGER.name();
    String COLUMN_ANTI_COUNTERFEIT_TYPE = ColumnType.TEXT.name();
    String COLUMN_DETECTED_REGION_TYPE = ColumnType.TEXT.name();
    String COLUMN_OCR_TEXT_TYPE = ColumnType.TEXT.name();


    String COLUMN_SIGNATURE_IMAGE_TYPE = ColumnType.TEXT.name();
    String COLUMN_CROPPED_IMAGE_TYPE = ColumnType.TEXT.name();
    String COLUMN_HIGHLIGHT_IMAGE_TYPE = ColumnType.TEXT.name();
    String COLUMN_TEXT_MARK_TYPE = ColumnType.TEXT.name();

    List<Page> findAllPages(long docId);

    int countInDoc(long docId);

    int countOCRPage();

    boolean insert(List<Page> pages, UpdatePageListener listener);

    boolean delete(List<Page> pages);

    /**
     * Rewrites rows only. The Set lists the documents to re-check afterwards, and each one that no
     * longer has any pages is deleted.
     */
    boolean onlyUpdate(List<Page> pages, Set<Long> sets, UpdatePageListener listener);

    /**
     * Callbacks for the batch operations. onPrepared runs once with the list size, onPageInserted
     * runs per page with a running count, and then either onFinish or onFailed runs.
     */
    interface UpdatePageListener {
        void onPrepared(int total);

        void onPageInserted(Page page, int processed, int total);

        void onFinish();

        void onFailed();
    }
}
