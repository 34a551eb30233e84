/*
 * Describes the ALBY_DATA table through string constants and holds one of its rows in public
 * mutable fields named like its columns. toJSON keys each field by the matching column constant,
 * so the JSON keys equal the column names, and toString gives a one-line dump for logs.
 */
package com.ralmevio.velnotia.api.database.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbyRow
{
	private final String TAG = "AlbyRow";
	public static final String ALBY_DATA_TABLE = "ALBY_DATA";
	public static final String COLUMN_ID = "ID_DATA";
	public static final String COLUMN_SERIAL = "DATA_SERIAL";
	public static final String COLUMN_DATA_DATETIME = "DATA_DATETIME";
    public static final String COLUMN_DATA_KEY = "DATA_KEY";
    public static final String COLUMN_DATA_VALUE = "DATA_VALUE";
    public static final String[] ALBY_COLUMNS = {
    	COLUMN_ID,
    	COLUMN_SERIAL,
    	COLUMN_DATA_DATETIME,
    	COLUMN_DATA_KEY,
    	COLUMN_DATA_VALUE
    };
    /**
     * IF NOT EXISTS makes re-running it on an existing table a no-op; serial and datetime are NOT
     * NULL, while key and value may be null.
     */
    public static final String ALBY_DATA_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + ALBY_DATA_TABLE + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_SERIAL + " VARCHAR(255) NOT NULL, " + 
            COLUMN_DATA_DATETIME + " VARCHAR(255) NOT NULL, " +
            COLUMN_DATA_KEY + " VARCHAR(255)," +
            COLUMN_DATA_VALUE + " VARCHAR(255))";
    
    public AlbyRow()
    {
    	// -1 is never generated by the AUTOINCREMENT key, so it shows the id is still unset.
    	ID_DATA = -1;
    }

    public long ID_DATA;
    public String DATA_SERIAL;
    public String DATA_DATETIME;
    public String DATA_KEY;
    public String DATA_VALUE;
    
	/**
	 * put drops a null field from the object instead of writing it as JSON null, and each call
	 * logs the whole object at info level.
	 */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put(COLUMN_ID, ID_DATA);
		o.put(COLUMN_SERIAL, DATA_SERIAL);
		o.put(COLUMN_DATA_DATETIME, DATA_DATETIME);
		o.put(COLUMN_DATA_KEY, DATA_KEY);
		o.put(COLUMN_DATA_VALUE, DATA_VALUE);
		Log.i(TAG, "toJSON="+o);
		return o;
	}
	
	@Override
    public String toString()
	{
        return "AlbyRow [" + "ID_DATA:" + ID_DATA + ", DATA_SERIAL:" + DATA_SERIAL + ", DATA_DATETIME:" + DATA_DATETIME + ", DATA_KEY:" + DATA_KEY + ", DATA_VALUE:" + DATA_VALUE + "]";
    }
}
