/*
 * Keeps per-pipette key/value rows in the PIPETTE_DATA table, each carrying a serial, model,
 * datetime, key and value, through the query, insert, update and delete helpers inherited from
 * DbContentProvider. The find methods map each cursor row with cursorToEntity and add each
 * PipetteRow's JSON text to a JSONArray ordered by ID_DATA. Create and update both fill the shared
 * initialValues field through setContentValue, drop ID_DATA, then pass it on; update matches rows
 * by serial plus key rather than by id. The delete methods report success only when at least one
 * row was removed.
 */
package com.ralmevio.velnotia.api.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralmevio.velnotia.api.database.DbContentProvider;
import com.ralmevio.velnotia.api.database.models.PipetteRow;

import org.json.JSONArray;
import org.json.JSONException;

public class PipetteRowDao extends DbContentProvider {

    // Class's constants :
    private final String TAG = "PipetteRowDao";

    // results of queries
    private Cursor cursor        = null;

    // Fields
    private ContentValues initialValues;

    // Constructors
    public PipetteRowDao(SQLiteDatabase database) {
        super(database);
    }

    // Local methods

    @Override
    protected PipetteRow cursorToEntity(Cursor cursor){
        // A null cursor yields a model holding only its default field values.
        PipetteRow data = new PipetteRow();
        if (cursor != null) {

            // getColumnIndex returns -1 for a column missing from the cursor, so only selected
            // columns are copied and the rest keep the model's defaults.
            if (cursor.getColumnIndex("ID_DATA") != -1) {
                data.ID_DATA = cursor.getLong( cursor.getColumnIndexOrThrow("ID_DATA") );
            }
            if (cursor.getColumnIndex("DATA_SERIAL") != -1) {
                data.DATA_SERIAL = cursor.getString( cursor.getColumnIndexOrThrow("DATA_SERIAL") );
            }
            if (cursor.getColumnIndex("DATA_MODEL") != -1) {
                data.DATA_MODEL = cursor.getString( cursor.getColumnIndexOrThrow("DATA_MODEL") );
            }
            if (cursor.getColumnIndex("DATA_DATETIME") != -1) {
                data.DATA_DATETIME = cursor.getString( cursor.getColumnIndexOrThrow("DATA_DATETIME") );
            }
            if (cursor.getColumnIndex("DATA_KEY") != -1) {
                data.DATA_KEY = cursor.getString( cursor.getColumnIndexOrThrow("DATA_KEY") );
            }
            if (cursor.getColumnIndex("DATA_VALUE") != -1) {
                data.DATA_VALUE = cursor.getString( cursor.getColumnIndexOrThrow("DATA_VALUE") );
            }
        }
        return data;
    }

    /**
     * Replaces initialValues with a new ContentValues holding every field, ID_DATA included;
     * create and update both remove ID_DATA from it afterwards.
     */
    private void setContentValue(PipetteRow data){
        // Create the Content Values
        initialValues = new ContentValues();
        // Retrieve the member values
        initialValues.put("ID_DATA", data.ID_DATA);
        initialValues.put("DATA_SERIAL", data.DATA_SERIAL);
        initialValues.put("DATA_MODEL", data.DATA_MODEL);
        initialValues.put("DATA_DATETIME", data.DATA_DATETIME);
        initialValues.put("DATA_KEY", data.DATA_KEY);
        initialValues.put("DATA_VALUE", data.DATA_VALUE);
    }

    /**
     * Returns the set stored by the last setContentValue call, or null if it was never called on
     * this instance.
     */
    private ContentValues getContentValue(){
        return initialValues;
    }


    // Rest Actions :



    /**
     * Get all Rows.
     *
     */
    public JSONArray findAllPipetteRow() throws JSONException {
        JSONArray result = new JSONArray();
        // No filter is passed here, only the ordering by ID_DATA.
        cursor = super.query(
                "PIPETTE_DATA",
                PipetteRow.PIPETTES_COLUMNS,
                "",
                new String[]{},
                "ID_DATA" /* orderBy */);

        if (cursor != null) {
            // Go to first result
            cursor.moveToFirst();
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs and an empty array is returned, as it is for a null cursor.
            while (!cursor.isAfterLast()) {
                PipetteRow row = cursorToEntity(cursor);
                // Each element is the row's JSON serialised as a string, not a nested object, so
                // readers must parse each element again.
                result.put(row.toJSON().toString());
                cursor.moveToNext();
            }
            // Close cursor
            cursor.close();
        }
        return result;
    }

    /**
     * Get all Rows for a pipette
     *
     */
    public JSONArray findPipetteRowBySerial(String pipetteSerial) throws JSONException {
        JSONArray result = new JSONArray();
        String selection = "DATA_SERIAL = ?";
        String where[] = new String[1];
        where[0] = pipetteSerial;
        // The serial is bound as a ? argument, so it is matched as a value and never spliced into
        // the SQL text.
        cursor = super.query(
                "PIPETTE_DATA",
                PipetteRow.PIPETTES_COLUMNS, selection,
                where, "ID_DATA" /* orderBy */);

        if (cursor != null) {
            // Go to first result
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PipetteRow row = cursorToEntity(cursor);
                result.put(row.toJSON().toString());
                cursor.moveToNext();
            }
            // Close cursor
            cursor.close();
        }
        return result;
    }



    /**
     * Get all Rows for a pipette from a date
     *
     */
    public JSONArray findPipetteRowBySerialAndDate(String pipetteSerial, String afterDate) throws JSONException {
        JSONArray result = new JSONArray();
        // Both conditions must hold, and the date bound is inclusive: a row whose DATA_DATETIME
        // equals afterDate is returned.
        String selection = "DATA_SERIAL = ? AND DATA_DATETIME >= ?" ;
        String where[] = new String[2];
        where[0] = pipetteSerial;
        where[1] = afterDate;
        cursor = super.query(
                "PIPETTE_DATA",
                PipetteRow.PIPETTES_COLUMNS, selection,
                where, "ID_DATA" /* orderBy */);

        if (cursor != null) {
            // Go to first result
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PipetteRow row = cursorToEntity(cursor);
                result.put(row.toJSON().toString());
                cursor.moveToNext();
            }
            // Close cursor
            cursor.close();
        }
        return result;
    }


    /**
     * Create a new Pipette Row.
     * It will return the inserted row id, else, on a constraint failure, it will return -1
     */
    public long createPipetteRow(PipetteRow row) {
        Log.i(TAG, "createPipetteRow PipetteRow="+row);
        // setContentValue must run first, since the removal and the insert both act on the
        // initialValues it creates.
        setContentValue(row);
        // Dropping ID_DATA means the insert carries no value for that column, whatever the row
        // object held.
        initialValues.remove("ID_DATA");
        long result = -1;
        try {
            // On a constraint violation the message is logged and -1 is returned; otherwise the
            // result is whatever super.insert returns.
            result = super.insert("PIPETTE_DATA", getContentValue());
        } catch (SQLiteConstraintException e) {
            Log.w("Database", e.getMessage());
            return -1;
        }
        return result;
    }


    /**
     * Update an existing Pipette Row, matched by serial and key.
     */
    public boolean updatePipetteRow(PipetteRow row) {
        // Every row sharing this serial and key receives the same new values, so if several rows
        // hold the pair, all of them are overwritten, including their DATA_MODEL and
        // DATA_DATETIME.
        String[] selectionArgs = new String[2];
        selectionArgs[0] = row.DATA_SERIAL;
        selectionArgs[1] = row.DATA_KEY;

        String where = "DATA_SERIAL" + " = ?" + " AND " + "DATA_KEY" + " = ?";
        // As in create, ID_DATA is removed so the matched rows keep their own ids. A value that
        // breaks a constraint makes the method return false.
        setContentValue(row);
        initialValues.remove("ID_DATA");
        int result = -1;
        try {
            result = super.update("PIPETTE_DATA", getContentValue(), where, selectionArgs);
        } catch (SQLiteConstraintException e) {
            Log.w("Database", e.getMessage());
            return false;
        }
        // Zero matched rows gives false, the same result as a constraint failure, so callers
        // cannot tell the two apart.
        return result > 0;
    }


    /**
     * Delete all rows for a given pipette
     */
    public boolean deletePipetteRowBySerial(String pipetteSerial) {
        Log.i(TAG, "deletePipetteRow");
        int result = -1;
        String query = "DATA_SERIAL = ?";
        String param[] = new String[1];
        param[0] = pipetteSerial;
        try {
            Log.i(TAG, "deletePipetteRow selection="+"DATA_SERIAL = ?"+", selectionArgs="+param);
            // True only when at least one row was removed; an unknown serial gives false.
            result = super.delete("PIPETTE_DATA", query, param);
            return result > 0;
        } catch (SQLiteConstraintException e) {
            Log.w("Database", e.getMessage());
            return  false;
        }
    }


    /**
     * Delete all rows
     */
    public boolean deletePipetteRow() {
        Log.i(TAG, "deletePipetteRow");
        int result = -1;
        try {
            // Returns false both when nothing was deleted, as with an already empty table, and on
            // a constraint failure.
            result = super.delete("PIPETTE_DATA", "", new String[0]);
            return result > 0;
        } catch (SQLiteConstraintException e) {
            Log.w("Database", e.getMessage());
            return  false;
        }
    }
}
