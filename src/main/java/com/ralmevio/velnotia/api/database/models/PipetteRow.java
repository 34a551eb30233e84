/*
 * Describes the PIPETTE_DATA table and holds one of its rows in public mutable fields; it follows
 * AlbyRow's key-value layout plus a NOT NULL model column. toJSON keys each field by its column
 * constant and logs the result at info level, and toString gives a one-line dump.
 */
package com.ralmevio.velnotia.api.database.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PipetteRow
{
	private final String TAG = "PipetteRow";
	public static final String PIPETTE_DATA_TABLE = "PIPETTE_DATA";

	public static final String COLUMN_ID = "ID_DATA";
	public static final String COLUMN_SERIAL = "DATA_SERIAL";
	public static final String COLUMN_MODEL = "DATA_MODEL";
	public static final String COLUMN_DATA_DATETIME = "DATA_DATETIME";
	public static final String COLUMN_DATA_KEY = "DATA_KEY";
	public static final String COLUMN_DATA_VALUE = "DATA_VALUE";

	/**
	 * Same order as the CREATE statement; a new column belongs in both.
	 */
	public static final String[] PIPETTES_COLUMNS =
	{
		COLUMN_ID,
		COLUMN_SERIAL,
		COLUMN_MODEL,
		COLUMN_DATA_DATETIME,
		COLUMN_DATA_KEY,
		COLUMN_DATA_VALUE
	};

	/**
	 * Serial, model and datetime are NOT NULL, so an insert missing any of them fails; key and
	 * value may be null.
	 */
	public static final String PIPETTE_DATA_TABLE_CREATE =
		"CREATE TABLE IF NOT EXISTS " + PIPETTE_DATA_TABLE + " (" +
		COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
		COLUMN_SERIAL + " VARCHAR(255) NOT NULL, " +
		COLUMN_MODEL + " VARCHAR(255) NOT NULL, " +
		COLUMN_DATA_DATETIME + " VARCHAR(255) NOT NULL, " +
		COLUMN_DATA_KEY + " VARCHAR(255)," +
		COLUMN_DATA_VALUE + " VARCHAR(255))";

    public long ID_DATA;
    public String DATA_SERIAL;
    public String DATA_MODEL;
    public String DATA_DATETIME;
    public String DATA_KEY;
    public String DATA_VALUE;

    public PipetteRow()
    {
    	// -1 is never generated by the AUTOINCREMENT key, so it shows the id is still unset.
    	ID_DATA = -1;
    }

	public JSONObject toJSON() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put(COLUMN_ID, ID_DATA);
		o.put(COLUMN_SERIAL, DATA_SERIAL);
		o.put(COLUMN_MODEL, DATA_MODEL);
		o.put(COLUMN_DATA_DATETIME, DATA_DATETIME);
		o.put(COLUMN_DATA_KEY, DATA_KEY);
		o.put(COLUMN_DATA_VALUE, DATA_VALUE);
		Log.i(TAG, "toJSON="+o);
		return o;
	}

	@Override
    public String toString()
	{
        return "PipetteRow [" + "ID_DATA:" + ID_DATA
        		+ ", DATA_SERIAL:" + DATA_SERIAL
        		+ ", DATA_MODEL:" + DATA_MODEL
        		+ ", DATA_DATETIME:" + DATA_DATETIME
        		+ ", DATA_KEY:" + DATA_KEY
        		+ ", DATA_VALUE:" + DATA_VALUE + "]";
    }
}
