/*
 * Process-wide SQLiteOpenHelper that defines the app's SQLite schema and hands out one shared
 * writable connection. getInstance lazily creates the single helper, getDatabase opens or reopens
 * the writable database under the same lock, and closeDB closes it. onCreate builds six tables
 * with createTable from parallel arrays of column names and type strings. onUpgrade drops all six
 * and rebuilds them, so any upgrade wipes stored data.
 */
package com.zalrorio.documentscanner.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalrorio.documentscanner.model.db.tables.DocumentTable;
import com.zalrorio.documentscanner.model.db.tables.FolderTable;
import com.zalrorio.documentscanner.model.db.tables.ImageSourceTable;
import com.zalrorio.documentscanner.model.db.tables.PageTable;
import com.zalrorio.documentscanner.model.db.tables.TagTable;

public class DatabaseHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "cam_scanner_database.db";
    /**
     * Raising this number makes the next open run onUpgrade, which erases every table.
     */
    static final int DATABASE_VERSION = 13;
    private static DatabaseHelper ourInstance = null;
    private static final Object LOCK = new Object();

    private SQLiteDatabase database;


    /**
     * Only the context passed on the first call is used; later calls return the same helper
     * whatever context they pass.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (ourInstance == null) {
            synchronized (LOCK) {
                if (ourInstance == null) {
                    ourInstance = new DatabaseHelper(context);
                }
            }
        }

        return ourInstance;
    }

    /**
     * Pairs each name with the type at the same index, so both arrays must have equal length; each
     * pair gets a trailing comma and the last one is cut off, e.g. names a, b and types X, Y give
     * "a X,b Y".
     */
    private void createTable(SQLiteDatabase db, String tableName, String[] args, String[] types) {
        String fieldDefinitions = "";
        for (int i = 0; i < args.length; i++) {
            fieldDefinitions += String.format("%s %s",
                    args[i],
                    types[i] + ",");
        }
        db.execSQL(String.format("create table %s(%s);", tableName, fieldDefinitions.trim().isEmpty() ? fieldDefinitions
                : fieldDefinitions.substring(0, fieldDefinitions.length() - 1)));
    }

    /**
     * IF EXISTS lets the drop succeed when a table was never created.
     */
    private void clear(SQLiteDatabase db, String[] tables) {
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
    }

    /**
     * The private constructor forces all access through getInstance; the version is compared with
     * the stored one to choose onCreate or onUpgrade.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db,
                "tbl_document",
                new String[]{
                        "_id",
                        "name",
                        "modified",
                        "created",
                        "folder_id",
                        "tag_id_list",
                        "is_locked",
                        "preview_path",
                        "COLUMN_PDF_SIZE_SETTING"
                }, new String[]{
                        DocumentTable.COLUMN_ID_TYPE + " primary key autoincrement",
                        DocumentTable.COLUMN_NAME_TYPE,
                        DocumentTable.COLUMN_MODIFIED_TYPE,
                        DocumentTable.COLUMN_CREATED_TYPE,
                        DocumentTable.COLUMN_FOLDER_ID_TYPE,
                        DocumentTable.COLUMN_TAG_ID_LIST_TYPE,
                        DocumentTable.COLUMN_LOCKED_TYPE,
                        DocumentTable.COLUMN_PREVIEW_PATH_TYPE,
                        DocumentTable.COLUMN_PDF_SIZE_SETTING_TYPE
                }
        );
        // The trailing commas inside the array initialisers add no elements, so this table has
        // five columns.
        createTable(db,
                "tbl_folder",
                new String[]{
                        "_id",
                        "parent_id",
                        "created",
                        "name",
                        "modified",

                }, new String[]{
                        FolderTable.COLUMN_ID_TYPE + " primary key autoincrement",
                        FolderTable.COLUMN_PARENT_ID_TYPE,
                        FolderTable.COLUMN_CREATED_TYPE,
                        FolderTable.COLUMN_NAME_TYPE,
                        FolderTable.COLUMN_MODIFIED_TYPE,

                }
        );
        // Image sources are keyed by path alone, with no generated id.
        createTable(db,
                "tbl_image_source",
                new String[]{
                        "path",
                        "ref_count"
                }, new String[]{
                        ImageSourceTable.COLUMN_PATH_TYPE + " primary key ",
                        ImageSourceTable.COLUMN_REF_COUNT_TYPE,
                }
        );
        createTable(db,
                "tbl_tag",
                new String[]{
                        "_id",
                        "name"
                }, new String[]{
                        TagTable.COLUMN_ID_TYPE + " primary key autoincrement",
                        "name"
                }
        );
        // tbl_page and tbl_image_floating share these arrays, so a change here alters both tables
        // identically.
        String[] columns = new String[]{
                "_id",
                "name",
                "note",
                "doc_id",
                "original_image_path",
                "mixed_image_path",
                "signature_image",
                "cropped_image",
                "highlight_image",
                "text_mark",
                "position",
                "anti_counterfeit",
                "detected_region",
                "orc_text",
                "thumbnail_mixed_image_path"
        };
        String[] columnTypes = {
                PageTable.COLUMN_ID_TYPE + " primary key autoincrement",
                PageTable.COLUMN_NAME_TYPE,
                PageTable.COLUMN_NOTE_TYPE,
                PageTable.COLUMN_DOC_ID_TYPE,
                PageTable.COLUMN_ORIGINAL_IMAGE_PATH_TYPE,
                PageTable.COLUMN_MIXED_IMAGE_PATH_TYPE,
                PageTable.COLUMN_SIGNATURE_IMAGE_TYPE,
                PageTable.COLUMN_CROPPED_IMAGE_TYPE,
                PageTable.COLUMN_HIGHLIGHT_IMAGE_TYPE,
                PageTable.COLUMN_TEXT_MARK_TYPE,
                PageTable.COLUMN_POSITION_TYPE,
                PageTable.COLUMN_ANTI_COUNTERFEIT_TYPE,
                PageTable.COLUMN_DETECTED_REGION_TYPE,
                PageTable.COLUMN_OCR_TEXT_TYPE,
                PageTable.COLUMN_THUMBNAIL_MIXED_IMAGE_PATH_TYPE
        };
        createTable(db,
                "tbl_page",
                columns,
                columnTypes
        );
        createTable(db,
                "tbl_image_floating",
                columns,
                columnTypes
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("TaskDBAdapter",
                "Upgrading from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // This list must name every table onCreate creates, because a plain create table fails
        // when the table already exists.
        clear(db, new String[]{
                "tbl_document",
                "tbl_folder",
                "tbl_page",
                "tbl_tag",
                "tbl_image_source",
                "tbl_image_floating"
        });
        onCreate(db);
    }

    /**
     * Returns the cached connection and reopens it under the lock when it is missing or was closed
     * by closeDB.
     */
    public SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            synchronized (LOCK) {
                if (database == null || !database.isOpen()) {
                    database = getWritableDatabase();
                }
            }
        }
        return database;
    }

    /**
     * The field keeps the closed object, which is why getDatabase checks isOpen and not just null.
     */
    public void closeDB() {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }
}
