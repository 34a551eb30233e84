/*
 * Describes the PIPETTE_EVENT table through documented column constants and a CREATE statement,
 * and holds one event row in public mutable fields. toJSON writes each field under its column
 * constant, so JSON keys match the column names, and toString lists the same values for logs.
 * Three fields are ints, so an unset user, application or score appears as 0 rather than being
 * left out.
 */
package com.ralmevio.velnotia.api.database.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the model of a pipette event 
 *
 */
public class PipetteEvent 
{
	/**
	 * TAG is not read anywhere in this class; toJSON here does not log.
	 */
	@SuppressWarnings("unused")
	private final String TAG = "PipetteEvent";
	
	/**
     * Table name
     */
	public static final String PIPETTE_EVENT_TABLE = "PIPETTE_EVENT";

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
     * Column score
     */
	public static final String COLUMN_EVENT_SCORE = "EVENT_SCORE";

	/**
     * Column event force Infos
     */
	public static final String COLUMN_EVENT_FORCE_INFOS = "EVENT_FORCE_INFOS";	


    /**
     * Follows the column order of the CREATE statement; keep both lists in step when adding a
     * column.
     */
    public static final String[] PIPETTE_EVENT_COLUMNS = {
    	COLUMN_ID,
    	COLUMN_SERIAL,
    	COLUMN_EVENT_DATETIME,
    	COLUMN_EVENT_USER_ID,
    	COLUMN_EVENT_APPLICATION_ID,
    	COLUMN_EVENT_FIRMWARE_VERSION,
    	COLUMN_EVENT_SCORE,
    	COLUMN_EVENT_FORCE_INFOS
    };
    
    
    /**
     * Firmware version and force infos are NOT NULL, so an insert with either left null fails; the
     * user, application and score columns allow null.
     */
    public static final String PIPETTE_EVENT_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + PIPETTE_EVENT_TABLE + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_SERIAL + " VARCHAR(255) NOT NULL, " + 
            COLUMN_EVENT_DATETIME + " VARCHAR(255) NOT NULL, " +
            COLUMN_EVENT_USER_ID + " INTEGER, " +
            COLUMN_EVENT_APPLICATION_ID + " INTEGER, " +
            COLUMN_EVENT_FIRMWARE_VERSION + " VARCHAR(255) NOT NULL, " +
            COLUMN_EVENT_SCORE + " INTEGER, " +
            COLUMN_EVENT_FORCE_INFOS + " VARCHAR(2000) NOT NULL)";

    
    public long ID_DATA;
    public String EVENT_SERIAL;
    public String EVENT_DATETIME;
    public int EVENT_USER_ID;
    public int EVENT_APPLICATION_ID;
    public String EVENT_FIRMWARE_VERSION;
    public int EVENT_SCORE;
    public String EVENT_FORCE_INFOS;
    
    public PipetteEvent()
    {
    	// -1 is never generated by the AUTOINCREMENT key, so it shows the id is still unset.
    	ID_DATA = -1;
    }

	/**
	 * String fields that are null are dropped from the object by put, while the int fields are
	 * always written.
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
		o.put(COLUMN_EVENT_SCORE, EVENT_SCORE);
		o.put(COLUMN_EVENT_FORCE_INFOS, EVENT_FORCE_INFOS);
		return o;
	}
	
	@Override
    public String toString()
	{
        return "PipetteEvent [" + "ID_DATA:" + ID_DATA + ", EVENT_SERIAL:" + EVENT_SERIAL +
        		", EVENT_DATETIME:" + EVENT_DATETIME + ", EVENT_USER_ID:" + String.valueOf(EVENT_USER_ID) +
        		", EVENT_APPLICATION_ID:" + String.valueOf(EVENT_APPLICATION_ID) + 
        		", EVENT_FIRMWARE_VERSION:" + EVENT_FIRMWARE_VERSION + ", EVENT_SCORE:" + String.valueOf(EVENT_SCORE) +
        		", EVENT_FORCE_INFOS:" + EVENT_FORCE_INFOS + "]";
    }	
};
