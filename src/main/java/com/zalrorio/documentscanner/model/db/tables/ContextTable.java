package com.zalrorio.documentscanner.model.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrorio.documentscanner.model.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for tables reached through the app context. Subclasses supply the table name, the primary
 * column, and the mapping between objects and rows.
 */
public abstract class ContextTable<T> implements Table<T> {
    /**
     * Shared lock object
     */
    protected static final Object LOCK = new Object();

    /**
     * application context
     * Only use context to get database instance from Database Helper
     */
    protected Context context;

    /**
     * Default Constructor
     *
     * @param context application context
     */
    public ContextTable(Context context) {
        this.context = context;
    }

    /**
     * Get Database instance from Database Helper
     *
     * @return Database instance
     */
    public SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance(context).getDatabase();
    }

    @Override
    public long insert(T object) {
        ContentValues values = convert(object);
        // When the database generates the key, the key column is dropped so the value from
        // convert() does not override it.
        if (isAutoincrement())
            values.remove(this.getPrimaryColumn());
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return this.getDatabase().insert(this.getName(), null, values);
    }

    @Override
    public T get(String key) {
        T result = null;
        // A null key returns null without running a query.
        if (key == null)
            return null;
        // Matches the primary column with the key bound as an argument. Only the first matching
        // row is extracted.
        Cursor cursor = getDatabase().query(getName(), null, String.format("%s=?", getPrimaryColumn()), new String[]{key}, null, null, null);
        if (cursor != null)
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = extract(cursor);
                }
            } finally {
                if (!cursor.isClosed())
                    cursor.close();
            }
        return result;
    }

    @Override
    public T get(long id) {
        // The id is matched as its decimal string, e.g. 42 is bound as "42".
        return this.get(String.valueOf(id));
    }

    @Override
    public List<T> find(long[] ids) {
        // An empty array returns an empty list without querying, since the trimmed where clause
        // would be empty.
        if (ids.length == 0)
            return new ArrayList<>();

        String conditionTemplate = "%s=? or ";
        String conditions = "";
        String[] whereArgs = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            conditions += String.format(conditionTemplate, getPrimaryColumn());
            whereArgs[i] = String.valueOf(ids[i]);
        }

        // Cuts the trailing " or " (4 characters). For ids {3, 7} on _id the clause is "_id=? or
        // _id=?". Rows come in query order, not in the order of ids, and ids with no row are
        // simply absent.
        Cursor cursor = getDatabase().query(getName(), null, conditions.substring(0, conditions.length() - 4), whereArgs, null, null, null);
        List<T> result = new ArrayList<>();
        if (cursor != null)
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        T value = extract(cursor);
                        result.add(value);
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
    public boolean delete(long id) {
        return delete(String.valueOf(id));
    }

    @Override
    public boolean delete(String key) {
        // True only if at least one row was deleted.
        return this.getDatabase().delete(this.getName(), String.format("%s=?", getPrimaryColumn()), new String[]{key}) > 0;
    }

    @Override
    public void clear() {
        // No where clause, so every row is removed.
        this.getDatabase().delete(this.getName(), null, null);
    }

    @Override
    public boolean update(T object) {
        String where = String.format("%s=?", getPrimaryColumn());
        String[] whereArgs = new String[]{String.valueOf(getKey(object))};
        ContentValues values = convert(object);
        // The key is never rewritten here. The row is found by getKey(object) and only the other
        // columns change. Returns true if at least one row matched.
        values.remove(this.getPrimaryColumn());
        int result = this.getDatabase().update(this.getName(), values, where, whereArgs);
        return result > 0;
    }

    @Override
    public List<T> findAll() {
        // Returns every row, or an empty list for an empty table.
        String sql = "select * from " + this.getName();
        Cursor cursor = getDatabase().rawQuery(sql, null);
        List<T> result = new ArrayList<>();
        if (cursor != null)
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        T value = extract(cursor);
                        result.add(value);
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (!cursor.isClosed())
                    cursor.close();
            }
        return result;
    }

    /**
     * For the tables in which the primary key column must be specified when insert, override this method to return false
     *
     * @return true if the primary key column is generated by the database
     */
    public boolean isAutoincrement() {
        return true;
    }

    /**
     * Convert an instance of object to a ContentValue
     *
     * @param object instance of object
     * @return ContentValue for insert to database
     */
    public abstract ContentValues convert(T object);

    /**
     * Get key of an object in String format
     *
     * @param object instance of object
     * @return key
     */
    public abstract String getKey(T object);

    public abstract String getName();

    public abstract String getPrimaryColumn();

}
