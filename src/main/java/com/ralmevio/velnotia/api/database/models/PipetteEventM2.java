/*
 * Describes the PIPETTE_EVENT_M2 table and holds one of its rows in public mutable fields, in the
 * same shape as PipetteEvent: the first six columns share their names with that class, and a
 * string error code, an int duration and an info text take the place of score and force infos.
 * toJSON writes every field under its column constant and logs the result at info level, and
 * toString lists the same values for logs.
 */
package com.ralmevio.velnotia.api.database.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the model of a pipette event 
 *
 */
public class PipetteEventM2 
{
	/**
	 * Used as the log tag by toJSON.
	 */
	@SuppressWarnings("unused")
	private final String TAG = "PipetteEventM2";
	
	/**
     * Table name
     */
	public static final String PIPETTE_EVENT_TABLE = "PIPETTE_EVENT_M2";

	/**
     * Column data ID
     */
	public static final String COLUMN_ID = "ID_DATA";	    
	
	/**
     * Column serial
     */
	public static final String COLUMN_SERIAL = "EVENT_SERIAL";
	
	/**
     * Column date time
     */
	public static final String COLUMN_EVENT_DATETIME = "EVENT_DATETIME";
	
	/**
     * Column user ID
     */
	public static final String COLUMN_EVENT_USER_ID = "EVENT_USER_ID";
	
	/**
     * Column application ID
     */
	public static final String COLUMN_EVENT_APPLICATION_ID = "EVENT_APPLICATION_ID";
	
	/**
     * Column firmware version
     */
	public static final String COLUMN_EVENT_FIRMWARE_VERSION = "EVENT_FIRMWARE_VERSION";
	
	/**
     * Column error code
     */
	public static final String COLUMN_EVENT_CODE_ERROR = "EVENT_CODE_ERROR";

	/**
     * Column duration
     */
	public static final String COLUMN_EVENT_DURATION = "EVENT_DURATION";	
	
	/**
     * Column event info
     */
	public static final String COLUMN_EVENT_INFO = "EVENT_INFO";	


    /**
     * Same order as the CREATE statement; keep both in step when adding a column.
     */
    public static final String[] PIPETTE_EVENT_COLUMNS = {
    	COLUMN_ID,
    	COLUMN_SERIAL,
    	COLUMN_EVENT_DATETIME,
    	COLUMN_EVENT_USER_ID,
    	COLUMN_EVENT_APPLICATION_ID,
    	COLUMN_EVENT_FIRMWARE_VERSION,
    	COLUMN_EVENT_CODE_ERROR,
    	COLUMN_EVENT_DURATION,
    	COLUMN_EVENT_INFO
    };
    
    
    /**
     * Firmware version, error code and info are NOT NULL, so an insert leaving any of them null
     * fails; user, application and duration may be null.
     */
    public static final String PIPETTE_EVENT_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + PIPETTE_EVENT_TABLE + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_SERIAL + " VARCHAR(255) NOT NULL, " + 
            COLUMN_EVENT_DATETIME + " VARCHAR(255) NOT NULL, " +
            COLUMN_EVENT_USER_ID + " INTEGER, " +
            COLUMN_EVENT_APPLICATION_ID + " INTEGER, " +
            COLUMN_EVENT_FIRMWARE_VERSION + " VARCHAR(255) NOT NULL, " +
            COLUMN_EVENT_CODE_ERROR + " VARCHAR(255) NOT NULL, " +
            COLUMN_EVENT_DURATION + " INTEGER, " +
            COLUMN_EVENT_INFO + " VARCHAR(2000) NOT NULL)";

    
    public long ID_DATA;
    public String EVENT_SERIAL;
    public String EVENT_DATETIME;
    public int EVENT_USER_ID;
    public int EVENT_APPLICATION_ID;
    public String EVENT_FIRMWARE_VERSION;
    /**
     * Held as text, matching the VARCHAR error-code column.
     */
    public String EVENT_CODE_ERROR;
    public int EVENT_DURATION;
    public String EVENT_INFO;
    
    public PipetteEventM2()
    {
    	// -1 is never generated by the AUTOINCREMENT key, so it shows the id is still unset.
    	ID_DATA = -1;
    }

	/**
	 * Null string fields are left out of the object by put, while the three ints are always
	 * written, unset ones as 0.
	 */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put(COLUMN_ID, ID_DATA);
		o.put(COLUMN_SERIAL, EVENT_SERIAL);
		o.put(COLUMN_EVENT_DATETIME, EVENT_DATETIME);
		o.put(COLUMN_EVENT_USER_ID, EVENT_USER_ID);
		o.put(COLUMN_EVENT_APPLICATION_ID, EVENT_APPLICATION_ID);
		o.put(COLUMN_EVENT_FIRMWARE_VERSION, EVENT_FIRMWARE_VERSION);
		o.put(COLUMN_EVENT_CODE_ERROR, EVENT_CODE_ERROR);
		o.put(COLUMN_EVENT_DURATION, EVENT_DURATION);
		o.put(COLUMN_EVENT_INFO, EVENT_INFO);
		// Logs on every call, so serialising many events writes one info line each.
		Log.i(TAG, "toJSON="+o);
		return o;
	}
	
	@Override
    public String toString()
	{
        return "PipetteEvent [" + "ID_DATA:" + ID_DATA + ", EVENT_SERIAL:" + EVENT_SERIAL +
        		", EVENT_DATETIME:" + EVENT_DATETIME + ", EVENT_USER_ID:" + String.valueOf(EVENT_USER_ID) +
        		", EVENT_APPLICATION_ID:" + String.valueOf(EVENT_APPLICATION_ID) + 
        		", EVENT_FIRMWARE_VERSION:" + EVENT_FIRMWARE_VERSION + 
        		", EVENT_CODE_ERROR:" + EVENT_CODE_ERROR +
        		", EVENT_DURATION:" + String.valueOf(EVENT_DURATION) +
        		", EVENT_INFO:" + EVENT_INFO + "]";
    }	
};
