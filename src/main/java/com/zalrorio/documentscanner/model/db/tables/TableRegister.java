/*
 * Holds one shared set of table objects, built once from the application context and looked up by
 * table name. create must run before get, and get throws until it has. Later create calls keep the
 * first instance and ignore their context. getTable maps a name string to the matching table
 * object and rejects any other name.
 */
package com.zalrorio.documentscanner.model.db.tables;

import android.content.Context;

public class TableRegister {

    private static TableRegister INSTANCE;
    private static final Object LOCK = new Object();

    private Context mApplicationContext;

    private final DocumentTable mDocumentTable;
    private final TagTable mTagTable;
    private final PageTable mPageTable;
    private final FloatingImageTable mFloatingImageTable;
    private final FolderTable mFolderTable;
    private final ImageSourceTable mImageSourceTable;

    private TableRegister() {
        throw new IllegalStateException("this class is not create a instance");
    }

    /**
     * The outer check skips the lock once the instance exists. The inner check, made under LOCK,
     * stops two racing callers from each building an instance.
     */
    public static void create(Context context) {
        if(INSTANCE == null) {
            synchronized (LOCK) {
                if(INSTANCE == null)
                    INSTANCE = new TableRegister(context);
            }
        }
    }

    public static TableRegister get() {
        if(INSTANCE == null)
            throw new RuntimeException("you must call the create function before calling this parse function");
        return INSTANCE;
    }

    /**
     * Stores the application context rather than the one passed in, so the tables do not hold on
     * to a short-lived context. Each table object is built once here and shared by every caller of
     * getTable.
     */
    private TableRegister(Context context) {
        Context c = context.getApplicationContext();
        mApplicationContext = c;
        mDocumentTable = new DocumentTableImpl(c);
        mTagTable = new TagTableImpl(c);
        mPageTable = new PageTableImpl(mApplicationContext);
        mFloatingImageTable = new FloatingImageTableImpl(mApplicationContext);
        mFolderTable = new FolderTableImpl(mApplicationContext);
        mImageSourceTable = new ImageSourceTableImpl(mApplicationContext);
    }

    /**
     * Only the tag case uses its constant, and the other names are literals that must match each
     * table's own name. For example, "tbl_tag" returns the tag table, while "tbl_tags" throws
     * IllegalArgumentException.
     */
    public Table getTable(String tableName) {
        switch (tableName) {
            case "tbl_document":
                return mDocumentTable;
            case TagTable.TABLE_NAME:
                return mTagTable;
            case "tbl_page":
                return mPageTable;
            case "tbl_image_floating":
                return mFloatingImageTable;
            case "tbl_folder":
                return mFolderTable;
            case "tbl_image_source":
                return mImageSourceTable;
            default:
                throw new IllegalArgumentException(String.format("not %s table in database", tableName));
        }
    }
}
