package com.ralmevio.velnotia.api.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database access layer
 */
public abstract class DbContentProvider {

    /**
     * SQLiteDatabase
     */
    public SQLiteDatabase mDb;

    /**
     * Constructor
     * @param db
     */
    public DbContentProvider(SQLiteDatabase db) {
        // The database is only held here; opening and closing it stay with the caller.
        mDb = db;
    }

    /**
     * Providing insert
     * @param table
     * @param values
     * @return
     */
    public long insert(String table, ContentValues values) {
        // With a null nullColumnHack, an empty ContentValues cannot be inserted.
        // SQLiteDatabase.insert returns -1 on failure instead of throwing.
        return mDb.insert(table, null,  values);
    }

    /**
     * Providing delete
     * @param table
     * @param selection
     * @param selectionArgs
     * @return
     */
    public int delete(String table, String selection, String[] selectionArgs) {
        // A null or empty selection deletes every row. Returns the affected-row count.
        return mDb.delete(table, selection, selectionArgs);
    }

    /**
     * Providing update
     * @param table
     * @param values
     * @param selection
     * @param selectionArgs
     * @return
     */
    public int update(String table, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table, values, selection, selectionArgs);
    }

    /**
     * Providing simple query
     * @param table
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param orderBy
     * @return
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        // No grouping or having. The caller must close the returned Cursor.
        return mDb.query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Providing simple query that allows to check limit
     * @param table
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param orderBy
     * @param limit
     * @return
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) {
        // limit is the text of a LIMIT clause, e.g. "10", or "20,10" to skip 20 rows and return
        // 10.
        return mDb.query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
    }

    /**
     * Providing query
     * @param table
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param groupBy
     * @param having
     * @param orderBy
     * @param limit
     * @return
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // A null argument drops the matching clause from the generated SQL.
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Convert a cursor to an entity
     * @param cursor
     * @param <T>
     * @return
     */
    protected abstract <T> T cursorToEntity(Cursor cursor);

    /**
     * Providing raw query
     * @param sql
     * @param selectionArgs
     * @return
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // sql runs as given; only its ? placeholders are bound from selectionArgs.
        return mDb.rawQuery(sql, selectionArgs);
    }
}
