/*
 * Reads and writes rows of the ALBY_DATA table through the inherited DbContentProvider query,
 * insert, update and delete calls. setContentValue turns an entity into ContentValues and stores
 * them in a field, and getContentValue hands that field to insert or update, so write methods must
 * call the two in that order. Find methods map each cursor row with cursorToEntity and return it
 * as a JSON string inside a JSONArray. Constraint exceptions are logged and returned as -1 or
 * false.
 */
package com.ralmevio.velnotia.api.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralmevio.velnotia.api.database.DbContentProvider;
import com.ralmevio.velnotia.api.database.models.AlbyRow;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Access to the ALBY_DATA table
 */
public class AlbyRowDao extends DbContentProvider {
    private final String TAG = "AlbyRowDao";

    /**
     * Holds the cursor of the latest find call; each find replaces it and closes it before
     * returning.
     */
    private Cursor cursor;

    /**
     * Overwritten by every setContentValue call and read back by getContentValue.
     */
    private ContentValues initialValues;

    public AlbyRowDao(final SQLiteDatabase db) {
        super(db);
    }

    /**
     * A column is copied only if the cursor's projection contains it, so a cursor with only
     * DATA_KEY and DATA_VALUE leaves the other fields at the AlbyRow defaults; a null cursor gives
     * an empty entity.
     */
    @Override
    protected AlbyRow cursorToEntity(final Cursor cursor) {
        Log.i(TAG, "cursorToEntity");
        final AlbyRow entity = new AlbyRow();
        if (cursor != null) {
            if (cursor.getColumnIndex("ID_DATA") != -1) {
                entity.ID_DATA = cursor.getLong(cursor.getColumnIndexOrThrow("ID_DATA"));
            }
            if (cursor.getColumnIndex("DATA_SERIAL") != -1) {
                entity.DATA_SERIAL = cursor.getString(cursor.getColumnIndexOrThrow("DATA_SERIAL"));
            }
            if (cursor.getColumnIndex("DATA_DATETIME") != -1) {
                entity.DATA_DATETIME = cursor.getString(cursor.getColumnIndexOrThrow("DATA_DATETIME"));
            }
            if (cursor.getColumnIndex("DATA_KEY") != -1) {
                entity.DATA_KEY = cursor.getString(cursor.getColumnIndexOrThrow("DATA_KEY"));
            }
            if (cursor.getColumnIndex("DATA_VALUE") != -1) {
                entity.DATA_VALUE = cursor.getString(cursor.getColumnIndexOrThrow("DATA_VALUE"));
            }
        }
        Log.i(TAG, "cursorToEntity AlbyRow=" + entity);
        return entity;
    }


    private void setContentValue(final AlbyRow albyRow) {
        Log.i(TAG, "setContentValue AlbyRow=" + albyRow);
        initialValues = new ContentValues();
        initialValues.put("ID_DATA", albyRow.ID_DATA);
        initialValues.put("DATA_SERIAL", albyRow.DATA_SERIAL);
        initialValues.put("DATA_DATETIME", albyRow.DATA_DATETIME);
        initialValues.put("DATA_KEY", albyRow.DATA_KEY);
        initialValues.put("DATA_VALUE", albyRow.DATA_VALUE);
    }

    private ContentValues getContentValue() {
        return initialValues;
    }

    /**
     * @return every row as a JSON array of JSON strings
     * @throws JSONException
     */
    public JSONArray findAllAlbyRow() throws JSONException {
        final JSONArray data = new JSONArray();
        // An empty selection adds no WHERE clause, so every row comes back, ordered by ID_DATA.
        cursor = super.query(
                "ALBY_DATA",
                AlbyRow.ALBY_COLUMNS,
                "",
                new String[]{},
                "ID_DATA");
        if (cursor != null) {
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop
            // adds nothing and an empty array is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each element is the row's JSON as a string, not a nested object, so readers must
                // parse every element again.
                data.put(cursorToEntity(cursor).toJSON().toString());
                cursor.moveToNext();
            }
            cursor.close();
        }
        return data;
    }

    /**
     * @param serial
     * @return the rows of a serial as a JSON array of JSON strings
     * @throws JSONException
     */
    public JSONArray findAlbyRowBySerial(final String serial) throws JSONException {
        final JSONArray data = new JSONArray();
        cursor = super.query(
                "ALBY_DATA",
                AlbyRow.ALBY_COLUMNS,
                "DATA_SERIAL = ?",
                new String[]{serial},
                "ID_DATA");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                data.put(cursorToEntity(cursor).toJSON().toString());
                cursor.moveToNext();
            }
            cursor.close();
        }
        return data;
    }

    /**
     * @param albyRow
     * @return the new row id, or -1 on a constraint error
     */
    public long createAlbyRow(final AlbyRow albyRow) {
        Log.i(TAG, "createAlbyRow");
        setContentValue(albyRow);
        // ID_DATA is dropped so the database assigns the id instead of inserting the entity's
        // value.
        initialValues.remove("ID_DATA");
        // Stays -1 when the insert throws a constraint exception; otherwise it holds whatever
        // insert returns.
        long id = -1;
        try {
            id = super.insert("ALBY_DATA", getContentValue());
        } catch (SQLiteConstraintException ex) {
            Log.w("Database", ex.getMessage());
        }
        return id;
    }

    /**
     * @param albyRow
     * @return true if at least one row was updated
     */
    public boolean updateAlbyRow(final AlbyRow albyRow) {
        boolean updated = false;
        setContentValue(albyRow);
        // Removing ID_DATA keeps the stored id from being overwritten with the entity's value.
        initialValues.remove("ID_DATA");
        try {
            // Rows are matched by serial and key, not ID_DATA; every other column is written. A
            // constraint violation is logged and reported as false.
            updated = super.update(
                    "ALBY_DATA",
                    getContentValue(), "DATA_SERIAL = ? AND DATA_KEY = ?",
                    new String[]{albyRow.DATA_SERIAL, albyRow.DATA_KEY}) > 0;
        } catch (SQLiteConstraintException ex) {
            Log.w("Database", ex.getMessage());
        }
        return updated;
    }

    /**
     * @param serial
     * @return true if at least one row was deleted
     */
    public boolean deleteAlbyRowBySerial(final String serial) {
        Log.i(TAG, "deleteAlbyRow");
        boolean deleted = false;
        String selection = "DATA_SERIAL = ?";
        String[] selectionArgs = new String[]{serial};
        try {
            Log.i(TAG, "deleteAlbyRow selection=" + selection + ", selectionArgs=" + selectionArgs);
            // A serial with no rows deletes nothing and returns false.
            deleted = super.delete(
                    "ALBY_DATA",
                    selection, selectionArgs) > 0;
        } catch (SQLiteConstraintException ex) {
            Log.w("Database", ex.getMessage());
        }
        return deleted;
    }

    /**
     * @return true if at least one row was deleted
     */
    public boolean deleteAlbyRow() {
        Log.i(TAG, "deleteAlbyRow");
        boolean deleted = false;
        try {
            // With an empty selection the delete has no WHERE clause and clears the whole table.
            deleted = super.delete("ALBY_DATA", "", new String[]{}) > 0;
        } catch (SQLiteConstraintException ex) {
            Log.w("Database", ex.getMessage());
        }
        return deleted;
    }
}
