/*
 * Reads, inserts and deletes rows of the PIPETTE_EVENT table through the inherited
 * DbContentProvider calls; it has no update method. createPipetteEvent first fills the
 * initialValues field through setContentValue, then passes it to insert through getContentValue,
 * so the two must run in that order. Both find methods map each row with cursorToEntity and return
 * the rows, ordered by ID_DATA, as JSON strings in a JSONArray. Constraint exceptions on writes
 * are logged and returned as -1 or false.
 */
package com.ralmevio.velnotia.api.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralmevio.velnotia.api.database.DbContentProvider;
import com.ralmevio.velnotia.api.database.models.PipetteEvent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Access to the PIPETTE_EVENT table
 */
public class PipetteEventDao extends DbContentProvider {
    private final String TAG = "PipetteEventDao";

    /**
     * Replaced by each find call and closed before that call returns.
     */
    private Cursor cursor;

    /**
     * Shared between setContentValue and getContentValue; each setContentValue call replaces it.
     */
    private ContentValues initialValues;

    public PipetteEventDao(final SQLiteDatabase db) {
        super(db);
    }

    /**
     * Copies only the columns the cursor's projection holds and leaves the rest at PipetteEvent
     * defaults. User id, application id and score are read as ints, ID_DATA as a long and the
     * other columns as strings.
     */
    @Override
    protected PipetteEvent cursorToEntity(final Cursor cursor) {
        Log.i(TAG, "cursorToEntity");
        final PipetteEvent entity = new PipetteEvent();
        if (cursor != null) {
            if (cursor.getColumnIndex("ID_DATA") != -1) {
                entity.ID_DATA = cursor.getLong(cursor.getColumnIndexOrThrow("ID_DATA"));
            }
            if (cursor.getColumnIndex("EVENT_SERIAL") != -1) {
                entity.EVENT_SERIAL = cursor.getString(cursor.getColumnIndexOrThrow("EVENT_SERIAL"));
            }
            if (cursor.getColumnIndex("EVENT_DATETIME") != -1) {
                entity.EVENT_DATETIME = cursor.getString(cursor.getColumnIndexOrThrow("EVENT_DATETIME"));
            }
            if (cursor.getColumnIndex("EVENT_USER_ID") != -1) {
                entity.EVENT_USER_ID = cursor.getInt(cursor.getColumnIndexOrThrow("EVENT_USER_ID"));
            }
            if (cursor.getColumnIndex("EVENT_APPLICATION_ID") != -1) {
                entity.EVENT_APPLICATION_ID = cursor.getInt(cursor.getColumnIndexOrThrow("EVENT_APPLICATION_ID"));
            }
            if (cursor.getColumnIndex("EVENT_FIRMWARE_VERSION") != -1) {
                entity.EVENT_FIRMWARE_VERSION = cursor.getString(cursor.getColumnIndexOrThrow("EVENT_FIRMWARE_VERSION"));
            }
            if (cursor.getColumnIndex("EVENT_SCORE") != -1) {
                entity.EVENT_SCORE = cursor.getInt(cursor.getColumnIndexOrThrow("EVENT_SCORE"));
            }
            if (cursor.getColumnIndex("EVENT_FORCE_INFOS") != -1) {
                entity.EVENT_FORCE_INFOS = cursor.getString(cursor.getColumnIndexOrThrow("EVENT_FORCE_INFOS"));
            }
        }
        Log.i(TAG, "cursorToEntity PipetteEvent=" + entity);
        return entity;
    }


    private void setContentValue(final PipetteEvent pipetteEvent) {
        Log.i(TAG, "setContentValue PipetteEvent=" + pipetteEvent);
        initialValues = new ContentValues();
        // ID_DATA is included here, but createPipetteEvent removes it before the insert.
        initialValues.put("ID_DATA", pipetteEvent.ID_DATA);
        initialValues.put("EVENT_SERIAL", pipetteEvent.EVENT_SERIAL);
        initialValues.put("EVENT_DATETIME", pipetteEvent.EVENT_DATETIME);
        initialValues.put("EVENT_USER_ID", pipetteEvent.EVENT_USER_ID);
        initialValues.put("EVENT_APPLICATION_ID", pipetteEvent.EVENT_APPLICATION_ID);
        initialValues.put("EVENT_FIRMWARE_VERSION", pipetteEvent.EVENT_FIRMWARE_VERSION);
        initialValues.put("EVENT_SCORE", pipetteEvent.EVENT_SCORE);
        initialValues.put("EVENT_FORCE_INFOS", pipetteEvent.EVENT_FORCE_INFOS);
    }

    private ContentValues getContentValue() {
        return initialValues;
    }


    /**
     * @return every event as a JSON array of JSON strings
     * @throws JSONException
     */
    public JSONArray findAllPipetteEvent() throws JSONException {
        final JSONArray data = new JSONArray();
        // An empty selection with no arguments adds no WHERE clause, so all events are returned.
        cursor = super.query(
            "PIPETTE_EVENT",
            PipetteEvent.PIPETTE_EVENT_COLUMNS,
            "",
            new String[]{},
            "ID_DATA");
        if (cursor != null) {
            // For an empty table moveToFirst fails and isAfterLast is true at once, so an empty
            // array is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Elements are JSON strings, so a reader gets ["{...}", ...] and must parse each
                // element again.
                data.put(cursorToEntity(cursor).toJSON().toString());
                cursor.moveToNext();
            }
            cursor.close();
        }
        return data;
    }

    /**
     * @param serial
     * @return the events of a serial as a JSON array of JSON strings
     * @throws JSONException
     */
    public JSONArray findPipetteEventBySerial(final String serial) throws JSONException {
        final JSONArray data = new JSONArray();
        // The serial is bound as a selection argument, so it is matched as a value and never
        // spliced into the SQL.
        cursor = super.query(
            "PIPETTE_EVENT",
            PipetteEvent.PIPETTE_EVENT_COLUMNS,
            "EVENT_SERIAL = ?",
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
     * @param pipetteEvent
     * @return the new row id, or -1 on a constraint error
     */
    public long createPipetteEvent(final PipetteEvent pipetteEvent) {
        Log.i(TAG, "createPipetteEvent");
        setContentValue(pipetteEvent);
        // Without ID_DATA the database chooses the new row's id.
        initialValues.remove("ID_DATA");
        // Remains -1 if insert throws a constraint exception; otherwise it holds insert's result.
        long id = -1;
        try {
            id = super.insert("PIPETTE_EVENT", getContentValue());
        } catch (SQLiteConstraintException ex) {
            // The exception message goes to the log under the "Database" tag instead of being
            // thrown on.
            Log.w("Database", ex.getMessage());
        }
        return id;
    }

    /**
     * @param serial
     * @return true if at least one event was deleted
     */
    public boolean deletePipetteEventBySerial(final String serial) {
        Log.i(TAG, "deletePipetteEvent");
        boolean deleted = false;
        String selection = "EVENT_SERIAL = ?";
        String[] selectionArgs = new String[]{serial};
        try {
            // Returns true only when at least one row with the serial was removed; zero matches
            // gives false.
            deleted = super.delete(
                    "PIPETTE_EVENT",
                    selection, selectionArgs) > 0;
        } catch (SQLiteConstraintException ex) {
            Log.w("Database", ex.getMessage());
        }
        return deleted;
    }
}
