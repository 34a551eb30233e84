/*
 * Reads and writes pipette event records in the PIPETTE_EVENT_M2 table through the query, insert
 * and delete helpers inherited from DbContentProvider. The find methods map each cursor row to a
 * PipetteEventM2 with cursorToEntity and collect each entity's JSON text into a JSONArray ordered
 * by ID_DATA. Writes go through setContentValue, which fills the initialValues field that
 * getContentValue later returns, so within one method the two must be called in that order. The
 * cursor and initialValues fields are replaced on every call rather than passed between methods.
 */
package com.ralmevio.velnotia.api.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralmevio.velnotia.api.database.DbContentProvider;
import com.ralmevio.velnotia.api.database.models.PipetteEventM2;

import org.json.JSONArray;
import org.json.JSONException;

public class PipetteEventM2Dao extends DbContentProvider {

    // Class's constants :
    private final String TAG = "PipetteEventM2Dao";

    // results of queries
    private Cursor cursor        = null;

    // Fields
    private ContentValues initialValues;

    // Constructors
    public PipetteEventM2Dao(SQLiteDatabase database) {
        super(database);
    }


    // Local methods

    @Override
    protected PipetteEventM2 cursorToEntity(Cursor cursor){
        Log.i(TAG , "cursorToEntity");

        // A null cursor yields a model holding only its default field values.
        PipetteEventM2 data = new PipetteEventM2();
        if (cursor != null) {

            // getColumnIndex returns -1 for a column the cursor does not contain, so each field is
            // copied only when its column was selected, and the others keep the model's defaults.
            if (cursor.getColumnIndex("ID_DATA") != -1) {
                data.ID_DATA = cursor.getLong( cursor.getColumnIndexOrThrow("ID_DATA") );
            }
            if (cursor.getColumnIndex("EVENT_SERIAL") != -1) {
                data.EVENT_SERIAL = cursor.getString( cursor.getColumnIndexOrThrow("EVENT_SERIAL") );
            }
            if (cursor.getColumnIndex("EVENT_DATETIME") != -1) {
                data.EVENT_DATETIME = cursor.getString( cursor.getColumnIndexOrThrow("EVENT_DATETIME") );
            }
            if (cursor.getColumnIndex("EVENT_USER_ID") != -1) {
                data.EVENT_USER_ID = cursor.getInt( cursor.getColumnIndexOrThrow("EVENT_USER_ID") );
            }
            if (cursor.getColumnIndex("EVENT_APPLICATION_ID") != -1) {
                data.EVENT_APPLICATION_ID = cursor.getInt( cursor.getColumnIndexOrThrow("EVENT_APPLICATION_ID") );
            }
            if (cursor.getColumnIndex("EVENT_FIRMWARE_VERSION") != -1) {
                data.EVENT_FIRMWARE_VERSION = cursor.getString( cursor.getColumnIndexOrThrow("EVENT_FIRMWARE_VERSION") );
            }
            if (cursor.getColumnIndex("EVENT_CODE_ERROR") != -1) {
                data.EVENT_CODE_ERROR = cursor.getString( cursor.getColumnIndexOrThrow("EVENT_CODE_ERROR") );
            }
            if (cursor.getColumnIndex("EVENT_DURATION") != -1) {
                data.EVENT_DURATION = cursor.getInt( cursor.getColumnIndexOrThrow("EVENT_DURATION") );
            }
            if (cursor.getColumnIndex("EVENT_INFO") != -1) {
                data.EVENT_INFO = cursor.getString( cursor.getColumnIndexOrThrow("EVENT_INFO") );
            }
        }

        Log.i(TAG , "cursorToEntity PipetteEventM2="+data);
        return data;
    }

    /**
     * Builds a fresh ContentValues from every model field, ID_DATA included, and stores it in
     * initialValues, replacing any earlier set; callers may remove keys before passing it on.
     */
    private void setContentValue(PipetteEventM2 data){

        Log.i(TAG , "setContentValue PipetteEventM2="+data);
        // Create the Content Values
        initialValues = new ContentValues();


        // Retrieve the member values
        initialValues.put("ID_DATA", data.ID_DATA);
        initialValues.put("EVENT_SERIAL", data.EVENT_SERIAL);
        initialValues.put("EVENT_DATETIME", data.EVENT_DATETIME);
        initialValues.put("EVENT_USER_ID", data.EVENT_USER_ID);
        initialValues.put("EVENT_APPLICATION_ID", data.EVENT_APPLICATION_ID);
        initialValues.put("EVENT_FIRMWARE_VERSION", data.EVENT_FIRMWARE_VERSION);
        initialValues.put("EVENT_CODE_ERROR", data.EVENT_CODE_ERROR);
        initialValues.put("EVENT_DURATION", data.EVENT_DURATION);
        initialValues.put("EVENT_INFO", data.EVENT_INFO);
    }

    /**
     * Returns whatever the last setContentValue call stored, or null if it was never called on
     * this instance.
     */
    private ContentValues getContentValue(){
        return initialValues;
    }


    // Rest Actions :

    /**
     * Get all pipette events.
     *
     */
    public JSONArray findAllPipetteEventM2() throws JSONException {
        JSONArray result = new JSONArray();
        // No filter is passed here, only the ordering by ID_DATA.
        cursor = super.query(
                "PIPETTE_EVENT_M2",
                PipetteEventM2.PIPETTE_EVENT_COLUMNS,
                "",
                new String[]{},
                "ID_DATA" /* orderBy */);

        if (cursor != null) {
            // Go to first result
            cursor.moveToFirst();
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs and the array stays empty.
            while (!cursor.isAfterLast()) {
                PipetteEventM2 pipette = cursorToEntity(cursor);
                // Each element is the entity's JSON serialised as a string rather than a nested
                // JSON object, so readers must parse each element again.
                result.put(pipette.toJSON().toString());
                cursor.moveToNext();
            }
            // Close cursor
            cursor.close();
        }
        // A null cursor also gives an empty array.
        return result;
    }

    public JSONArray findPipetteEventM2BySerial(String pipetteSerial) throws JSONException {
        JSONArray result = new JSONArray();
        String selection = "EVENT_SERIAL = ?";
        String where[] = new String[1];
        where[0] = pipetteSerial;
        // The serial is bound as a ? argument, so it is matched as a value and never spliced into
        // the SQL text.
        cursor = super.query(
                "PIPETTE_EVENT_M2",
                PipetteEventM2.PIPETTE_EVENT_COLUMNS, selection,
                where, "ID_DATA" /* orderBy */);

        if (cursor != null) {
            // Go to first result
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PipetteEventM2 pipette = cursorToEntity(cursor);
                result.put(pipette.toJSON().toString());
                cursor.moveToNext();
            }
            // Close cursor
            cursor.close();
        }
        return result;
    }


    /**
     * Create a new pipette event.
     */
    public long createPipetteEventM2(PipetteEventM2 event) {
        Log.i(TAG, "createPipetteEventM2");
        // setContentValue must run before the removal below and the insert, since both act on the
        // initialValues it creates.
        setContentValue(event);
        // Dropping ID_DATA means the insert carries no value for that column, whatever the event
        // object held.
        initialValues.remove("ID_DATA");
        long result = -1;
        try {
            // On a constraint violation the message is logged and -1 is returned; otherwise the
            // result is whatever super.insert returns.
            result = super.insert("PIPETTE_EVENT_M2", getContentValue());
        } catch (SQLiteConstraintException e) {
            Log.w("Database", e.getMessage());
            return -1;
        }
        return result;
    }

    /**
     * Delete the events of the given pipette serial
     */
    public boolean deletePipetteEventM2BySerial(String serial) {
        Log.i(TAG, "deletePipetteEventM2");
        int result = -1;
        String query = "EVENT_SERIAL = ?";
        String param[] = new String[1];
        param[0] = serial;
        try {
            result = super.delete("PIPETTE_EVENT_M2", query, param);
            // True only when at least one row was removed, so an unknown serial gives false, the
            // same as a constraint failure.
            return result > 0;
        } catch (SQLiteConstraintException e) {
            Log.w("Database", e.getMessage());
            return  false;
        }
    }

}
