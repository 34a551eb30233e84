/*
 * Keeps device data in one local SQLite database with four tables: key/value rows per pipette
 * serial, two kinds of pipetting events, and key/value rows per Alby serial. setActivity must
 * store a context before getInstance runs. getInstance's single init call opens the writable
 * database and builds the four DAOs that every static operation below uses. Writes turn device
 * model objects into row objects and hand them to a DAO. Reads take the DAO's JSONArray of JSON
 * strings, parse each through GsonHelper and, for events, rebuild device model objects; DAO
 * failures surface as JSONException.
 */
package com.ralmevio.velnotia.api.managers;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.ralmevio.velnotia.api.database.daos.AlbyRowDao;
import com.ralmevio.velnotia.api.database.daos.PipetteEventDao;
import com.ralmevio.velnotia.api.database.daos.PipetteEventM2Dao;
import com.ralmevio.velnotia.api.database.daos.PipetteRowDao;
import com.ralmevio.velnotia.api.database.models.AlbyRow;
import com.ralmevio.velnotia.api.database.models.PipetteEvent;
import com.ralmevio.velnotia.api.database.models.PipetteEventM2;
import com.ralmevio.velnotia.api.database.models.PipetteRow;
import com.ralmevio.velnotia.api.helpers.DataHelper;
import com.ralmevio.velnotia.api.helpers.GsonHelper;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingEvent;
import com.ralmevio.velnotia.device.api.model.pipetman.PipettingEventM2;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * <b>Concept, origin and issues</b>
 * <ul>
 * <li>The <tt>DatabaseManager</tt> stores locally and consistently all the data
 * of the virtual gateway instance within a SQLite DB</li>
 * </ul>
 * </p>
 *
 */
public class DatabaseManager {

	// Database parameters
	private static final String DATABASE_NAME = "virtualgateway.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database of a lower
	 * version, which drops every table and so discards all stored rows.
	 */
	private static final int DATABASE_VERSION = 8;

	private static final String TAG = "DatabaseManager";

	// Database declarations
	private static DatabaseHelper mDbHelper;

	// Manager declarations
	private static DatabaseManager instance;
	/**
	 * Holds the application context set by setActivity; getInstance refuses to build the manager
	 * while it is null, and init reads it once to create the helper.
	 */
	private static Context context;

	/**
	 * The four DAO fields are written only by init and share its one SQLiteDatabase. The static
	 * methods dereference them directly, so getInstance must have run before any of those methods
	 * is called.
	 */
	public static PipetteRowDao mPipetteRowDao;
	public static PipetteEventDao mPipetteEventDao;
	public static PipetteEventM2Dao mPipetteEventM2Dao;
	public static AlbyRowDao mAlbyRowDao;

	/**
	 * Opens or creates the database file named by DATABASE_NAME and chooses onCreate or onUpgrade
	 * by comparing the stored version with DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null,
					DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Data PipetteRows
			StringBuilder sb = new StringBuilder();
			// Key/value table per pipette: each row pairs a serial and model with one DATA_KEY and
			// DATA_VALUE plus a timestamp string, so one device spans many rows.
			sb.append("CREATE TABLE IF NOT EXISTS ").append("PIPETTE_DATA")
					.append(" (").append("ID_DATA")
					.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")
					.append("DATA_SERIAL").append(" VARCHAR(255) NOT NULL, ")
					.append("DATA_MODEL").append(" VARCHAR(255) NOT NULL, ")
					.append("DATA_DATETIME").append(" VARCHAR(255) NOT NULL, ")
					.append("DATA_KEY").append(" VARCHAR(255),")
					.append("DATA_VALUE").append(" VARCHAR(255))");
			db.execSQL(sb.toString());

			// Event MF BUTTON
			sb = new StringBuilder();
			// In the button event table, the force info list is stored as JSON text in
			// EVENT_FORCE_INFOS; SQLite does not enforce VARCHAR lengths, so 2000 is only the
			// declared type.
			sb.append("CREATE TABLE IF NOT EXISTS ").append("PIPETTE_EVENT")
					.append(" (").append("ID_DATA")
					.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")
					.append("EVENT_SERIAL").append(" VARCHAR(255) NOT NULL, ")
					.append("EVENT_DATETIME").append(" VARCHAR(255) NOT NULL, ")
					.append("EVENT_USER_ID").append(" INTEGER, ")
					.append("EVENT_APPLICATION_ID").append(" INTEGER, ")
					.append("EVENT_FIRMWARE_VERSION")
					.append(" VARCHAR(255) NOT NULL, ").append("EVENT_SCORE")
					.append(" INTEGER, ").append("EVENT_FORCE_INFOS")
					.append(" VARCHAR(2000) NOT NULL)");
			db.execSQL(sb.toString());
			
			// Event M2
			sb = new StringBuilder();
			// Same layout as PIPETTE_EVENT, except that score and force infos are replaced by an
			// error code, a duration and EVENT_INFO, which holds the event as JSON text.
			sb.append("CREATE TABLE IF NOT EXISTS ").append("PIPETTE_EVENT_M2")
			.append(" (").append("ID_DATA")
			.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")
			.append("EVENT_SERIAL").append(" VARCHAR(255) NOT NULL, ")
			.append("EVENT_DATETIME").append(" VARCHAR(255) NOT NULL, ")
			.append("EVENT_USER_ID").append(" INTEGER, ")
			.append("EVENT_APPLICATION_ID").append(" INTEGER, ")
			.append("EVENT_FIRMWARE_VERSION")
			.append(" VARCHAR(255) NOT NULL, ").append("EVENT_CODE_ERROR")
			.append(" VARCHAR(255) NOT NULL, ").append("EVENT_DURATION")
			.append(" INTEGER, ").append("EVENT_INFO")
			.append(" VARCHAR(2000) NOT NULL)");
			db.execSQL(sb.toString());
			
			// Data AlbyRows
			sb = new StringBuilder();
			// Same key/value layout as PIPETTE_DATA, but without a model column.
			sb.append("CREATE TABLE IF NOT EXISTS ").append("ALBY_DATA")
			.append(" (").append("ID_DATA")
			.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")
			.append("DATA_SERIAL").append(" VARCHAR(255) NOT NULL, ")
			.append("DATA_DATETIME").append(" VARCHAR(255) NOT NULL, ")
			.append("DATA_KEY").append(" VARCHAR(255),")
			.append("DATA_VALUE").append(" VARCHAR(255))");
			db.execSQL(sb.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade keeps no data: all four tables are dropped and onCreate rebuilds them
			// empty, whatever oldVersion was.
			db.execSQL("DROP TABLE IF EXISTS PIPETTE_DATA");
			db.execSQL("DROP TABLE IF EXISTS PIPETTE_EVENT");
			db.execSQL("DROP TABLE IF EXISTS PIPETTE_EVENT_M2");
			db.execSQL("DROP TABLE IF EXISTS ALBY_DATA");
			onCreate(db);
		}

	}

	/**
	 * Lazily builds the single instance; synchronized so two threads cannot both see null and run
	 * init twice. Throws a RuntimeException if this first call comes before setActivity has stored
	 * a context.
	 */
	public static synchronized DatabaseManager getInstance() {

		if (instance == null) {
			Log.i(TAG, "DatabaseManager create getInstance");
			if (context == null) {
				throw new RuntimeException(
						"activity of DatabaseManager not specified in launch class");
			}

			instance = new DatabaseManager();
			instance.init();
		}
		return instance;
	}

	/**
	 * Must run before the first getInstance; a later call only replaces the stored context, which
	 * an already built instance does not read again.
	 */
	public static void setActivity(Activity a) {
		// Only the application context is kept, so the activity is not held
		context = a.getApplicationContext();
	}

	/**
	 * Closes the helper and with it the database the DAOs hold. The instance field stays set, so a
	 * later getInstance returns the same manager without running init again.
	 */
	public static void closeDatabase() {
		mDbHelper.close();
	}

	/**
	 * getWritableDatabase is the call that triggers onCreate or onUpgrade when needed, and each
	 * DAO receives this same database object. Calling init again replaces the helper and all four
	 * DAOs.
	 */
	public void init() {
		// Create / Open the DB Connection
		mDbHelper = new DatabaseHelper(context);

		// Create the Database or open it if it exists
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// init Daos
		mPipetteRowDao = new PipetteRowDao(db);
		mPipetteEventDao = new PipetteEventDao(db);
		mPipetteEventM2Dao = new PipetteEventM2Dao(db);
		mAlbyRowDao = new AlbyRowDao(db);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// DATA PIPETTE ROW
	// //

	private static PipetteRow buildPipetteRow(String serialNumber,
			String model, String key, String value) throws JSONException {
		// Stamps the row with the current date each time it is built, so every merge refreshes
		// DATA_DATETIME instead of keeping the time of the first write.
		PipetteRow pipetteRow = new PipetteRow();

		pipetteRow.DATA_SERIAL = serialNumber;
		pipetteRow.DATA_MODEL = model;
		pipetteRow.DATA_DATETIME = DataHelper.getCurrentDate();
		pipetteRow.DATA_KEY = key;
		pipetteRow.DATA_VALUE = value;

		return pipetteRow;
	}

	private static long createPipetteRow(String serialNumber, String model,
			String key, String value) throws JSONException {
		Log.i(TAG, "createPipetteRow serialNumber:" + serialNumber + ", key:"
				+ key + ", value:" + value);

		PipetteRow pipetteRow = buildPipetteRow(serialNumber, model, key, value);

		long result = mPipetteRowDao.createPipetteRow(pipetteRow);

		// A DAO result of -1 or below counts as failure and throws; any other value is logged and
		// returned unchanged.
		if (result <= -1) {
			// error
			throw new JSONException("Unable to create PipetteRow");
		}

		Log.i(TAG, "create PipetteRow result=" + result);

		return result;
	}

	/**
	 * Tries the DAO update first; when it reports false, the same row object is inserted instead.
	 * Every normal exit returns true, because both failure paths throw. For example, the first
	 * merge of key "volume" for a serial gets false from the update, the insert returns 1, and the
	 * method returns true.
	 */
	public static boolean mergePipetteRow(String serialNumber, String model,
			String key, String value) throws JSONException {
		Log.i(TAG, "mergePipetteRow serialNumber:" + serialNumber + ", key:"
				+ key + ", value:" + value);

		PipetteRow pipetteRow = buildPipetteRow(serialNumber, model, key, value);
		boolean result = mPipetteRowDao.updatePipetteRow(pipetteRow);

		Log.i(TAG, "updatePipetteRow result=" + result);

		// if no update, create a new one
		if (!result) {
			result = mPipetteRowDao.createPipetteRow(pipetteRow) > -1 ? true : false;

			Log.i(TAG, "createPipetteRow result=" + result);

			if (!result) {
				throw new JSONException("Unable to merge PipetteRow");
			}
		}

		return result;
	}

	public static Set<PipetteRow> findAllDevices() throws JSONException {
		Log.i(TAG, "findAllDevices");

		Set<PipetteRow> devices = new HashSet<PipetteRow>();
		JSONObject tmp;
		PipetteRow pipetteRow;

		// Each array element is the JSON string of one row. It is parsed into a JSONObject, then
		// by GsonHelper into a PipetteRow.
		JSONArray array = mPipetteRowDao.findAllPipetteRow();

		if (array == null) { // error
			throw new JSONException("Unable to find all PipetteRow");
		}

		for (int i = 0; i < array.length(); i++) {
			tmp = new JSONObject(array.getString(i));
			pipetteRow = GsonHelper.parsePipetteRow(tmp);
			// Collected in a HashSet, so rows equal under PipetteRow's equals collapse into one
			// entry and the DAO's order is lost.
			devices.add(pipetteRow);
		}

		return devices;
	}

	/**
	 * Flattens every row of one serial into a key to value map. When two rows share a key, the
	 * later one in the DAO's array wins: rows (speed,1) then (speed,2) give {speed=2}. A null
	 * array throws, while an empty one returns an empty map.
	 */
	public static Map<String, String> findPipetteRowBySerial(String serialNumber)
			throws JSONException {

		Log.i(TAG, "findPipetteRowBySerial serialNumber=" + serialNumber);

		Map<String, String> dataMap = new HashMap<String, String>();

		JSONArray array = mPipetteRowDao.findPipetteRowBySerial(serialNumber);

		if (array == null) {
			throw new JSONException("Unable to find PipetteRow for "
					+ serialNumber);
		}

		JSONObject tmp;
		PipetteRow pipetteRow;
		for (int i = 0; i < array.length(); i++) {
			tmp = new JSONObject(array.getString(i));
			pipetteRow = GsonHelper.parsePipetteRow(tmp);

			dataMap.put(pipetteRow.DATA_KEY, pipetteRow.DATA_VALUE);
		}

		return dataMap;
	}
	
	/**
	 * Same flattening as findPipetteRowBySerial, limited to the rows the DAO returns for this
	 * serial and date string; duplicate keys again keep the later row.
	 */
	public static Map<String, String> findPipetteRowBySerialAndDate(String serialNumber, String date)
	throws JSONException {
		
		Log.i(TAG, "findPipetteRowBySerialAndDate serialNumber=" + serialNumber + ", date=" + date);
		
		Map<String, String> dataMap = new HashMap<String, String>();
		
		JSONArray array = mPipetteRowDao.findPipetteRowBySerialAndDate(serialNumber, date);
		
		if (array == null) {
			throw new JSONException("Unable to find PipetteRow for "
					+ serialNumber + ", dateTime:" + date);
		}
		
		JSONObject tmp;
		PipetteRow pipetteRow;
		for (int i = 0; i < array.length(); i++) {
			tmp = new JSONObject(array.getString(i));
			pipetteRow = GsonHelper.parsePipetteRow(tmp);
			
			dataMap.put(pipetteRow.DATA_KEY, pipetteRow.DATA_VALUE);
		}
		
		Log.i(TAG, "findPipetteRowBySerialAndDate dataMap=" + dataMap);
		
		return dataMap;
	}

	/**
	 * Throws on a false DAO result, so a normal return is always true; deletePipetteRow, which
	 * takes no serial, follows the same rule.
	 */
	public static boolean deletePipetteRowBySerial(String serialNumber)
			throws JSONException {

		Log.i(TAG, "deletePipetteRowBySerial serialNumber=" + serialNumber);

		boolean result = mPipetteRowDao.deletePipetteRowBySerial(serialNumber);

		if (!result) {
			throw new JSONException("Unable to delete PipetteRow");
		}

		Log.i(TAG, "deletePipetteRowBySerial result=" + result);

		return result;
	}

	public static boolean deletePipetteRow() throws JSONException {

		Log.i(TAG, "deletePipetteRow");

		boolean result = mPipetteRowDao.deletePipetteRow();

		if (!result) {
			throw new JSONException("Unable to delete PipetteRow");
		}

		Log.i(TAG, "deletePipetteRow result=" + result);

		return result;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// DATA EVENT PIPETTE
	// //

	private static PipetteEvent buildPipetteEventMFButton(String serialNumber, PipettingEvent pipettingEvent)
			throws JSONException {
		// Converts a device event into a table row. If formatting the event date throws
		// ParseException or NullPointerException, the row takes the current date instead of
		// failing.
		PipetteEvent pipetteEvent = new PipetteEvent();

		pipetteEvent.EVENT_SERIAL = serialNumber;

		try {
			pipetteEvent.EVENT_DATETIME = DataHelper.formatDate(pipettingEvent
					.getDate());
		} catch (ParseException | NullPointerException e) {
			// if no date -> get the current one
			pipetteEvent.EVENT_DATETIME = DataHelper.getCurrentDate();
		}

		pipetteEvent.EVENT_APPLICATION_ID = pipettingEvent.getApplicationID();
		pipetteEvent.EVENT_USER_ID = pipettingEvent.getUserID();
		pipetteEvent.EVENT_FIRMWARE_VERSION = pipettingEvent
				.getFirmwareVersion();
		pipetteEvent.EVENT_SCORE = pipettingEvent.getScore();
		// Force infos are written as JSON text here and read back through a JSONArray in
		// buildPipettingEventMFButton, so the stored text must be a JSON array for the read side
		// to restore it.
		pipetteEvent.EVENT_FORCE_INFOS = GsonHelper.toJson(pipettingEvent
				.getForceInfos());

		return pipetteEvent;
	}
	
	private static PipetteEventM2 buildPipetteEventM2(String serialNumber, PipettingEventM2 pipettingEvent)
			throws JSONException {
		// Same conversion as the button event, with the same current-date fallback; the error code
		// and duration are copied as they are.
		PipetteEventM2 pipetteEventM2 = new PipetteEventM2();

		pipetteEventM2.EVENT_SERIAL = serialNumber;

		try {
			pipetteEventM2.EVENT_DATETIME = DataHelper.formatDate(pipettingEvent
					.getDate());
		} catch (ParseException | NullPointerException e) {
			// if no date -> get the current one
			pipetteEventM2.EVENT_DATETIME = DataHelper.getCurrentDate();
		}

		pipetteEventM2.EVENT_APPLICATION_ID = pipettingEvent.getApplicationID();
		pipetteEventM2.EVENT_USER_ID = pipettingEvent.getUserID();
		pipetteEventM2.EVENT_FIRMWARE_VERSION = pipettingEvent
				.getFirmwareVersion();
		pipetteEventM2.EVENT_CODE_ERROR = pipettingEvent.getCodeError();
		pipetteEventM2.EVENT_DURATION = pipettingEvent.getEventDuration();
		// Read back in buildPipettingEventM2 by Gson as a String, so the text written here is
		// decoded as a single JSON string value.
		pipetteEventM2.EVENT_INFO = GsonHelper.toJson(pipettingEvent
				.getEvent());

		return pipetteEventM2;
	}
	
	private static PipettingEvent buildPipettingEventMFButton(PipetteEvent pipetteEvent) throws JSONException {
		PipettingEvent pipettingEvent = new PipettingEvent();
		// The setters run in order inside one try. An unparsable date skips score and force infos,
		// and bad EVENT_FORCE_INFOS text leaves only the force infos unset. Either way the
		// exception is logged and the partly filled event is returned instead of thrown.
		try { 
			pipettingEvent.setUserID(pipetteEvent.EVENT_USER_ID);
			pipettingEvent.setApplicationID(pipetteEvent.EVENT_APPLICATION_ID);
			pipettingEvent.setFirmwareVersion(pipetteEvent
					.EVENT_FIRMWARE_VERSION);

			pipettingEvent.setDate(DataHelper.parseDate(pipetteEvent.EVENT_DATETIME));
			pipettingEvent.setScore(pipetteEvent.EVENT_SCORE);
			pipettingEvent.setForceInfos(GsonHelper
					.parseForceInfos(new JSONArray(
							pipetteEvent.EVENT_FORCE_INFOS)));
		} catch (ParseException e) {
			Log.e(TAG, "buildPipettingEventMFButton ParseException: " + e);
		} catch (JSONException e) {
			Log.e(TAG, "buildPipettingEventMFButton JSONException: " + e);
		}

		return pipettingEvent;
	}
	
	private static PipettingEventM2 buildPipettingEventM2(PipetteEventM2 pipetteEvent) throws JSONException {
		Log.i(TAG, "buildPipettingEventM2");
		PipettingEventM2 pipettingEvent = new PipettingEventM2();
		// Only ParseException is caught here: a date that cannot be parsed skips error code,
		// duration and event, and the partly filled object is still returned.
		try { 
			pipettingEvent.setUserID(pipetteEvent.EVENT_USER_ID);
			pipettingEvent.setApplicationID(pipetteEvent.EVENT_APPLICATION_ID);
			pipettingEvent.setFirmwareVersion(pipetteEvent
					.EVENT_FIRMWARE_VERSION);

			pipettingEvent.setDate(DataHelper.parseDate(pipetteEvent.EVENT_DATETIME));
			pipettingEvent.setCodeError(pipetteEvent
					.EVENT_CODE_ERROR);

			pipettingEvent.setEventDuration(pipetteEvent.EVENT_DURATION);
			// Gson decodes EVENT_INFO as a JSON string, undoing the toJson call in
			// buildPipetteEventM2.
			pipettingEvent.setEvent(new Gson().fromJson(pipetteEvent.EVENT_INFO, String.class));

		} catch (ParseException e) {
			Log.e(TAG, "buildPipettingEventM2 ParseException: " + e);
		}

		return pipettingEvent;
	}

	/**
	 * Builds the row from the device event and inserts it. A DAO result of -1 or below throws; any
	 * other result is returned.
	 */
	public static long createPipetteEventMFButton(String serialNumber, PipettingEvent pipettingEvent)
			throws JSONException {

		Log.i(TAG, "createPipetteEvent pipettingEvent:" + pipettingEvent);
		// first create the pipetteEvent
		PipetteEvent pipetteEvent = buildPipetteEventMFButton(serialNumber, pipettingEvent);

		Log.i(TAG, "createPipetteEvent pipetteEvent:" + pipetteEvent);

		long result = mPipetteEventDao.createPipetteEvent(pipetteEvent);

		if (result <= -1) {
			// error
			throw new JSONException("Unable to create PipetteEvent");
		}

		Log.i(TAG, "create PipetteEvent result=" + result);

		return result;
	}
	
	/**
	 * Same build, insert and -1 check as createPipetteEventMFButton, using the M2 table.
	 */
	public static long createPipetteEventM2(String serialNumber, PipettingEventM2 pipettingEventM2)
			throws JSONException {

		Log.i(TAG, "createPipetteEventM2 pipettingEventM2:" + pipettingEventM2);
		// first create the pipetteEventM2
		PipetteEventM2 pipetteEventM2 = buildPipetteEventM2(serialNumber, pipettingEventM2);

		Log.i(TAG, "createPipetteEventM2 pipettingEventM2:" + pipetteEventM2);

		long result = mPipetteEventM2Dao.createPipetteEventM2(pipetteEventM2);

		if (result <= -1) {
			// error
			throw new JSONException("Unable to create pipettingEventM2");
		}

		Log.i(TAG, "createPipetteEventM2 result=" + result);

		return result;
	}

	public static Set<PipettingEvent> findAllPipettingEventsMFButton()
			throws JSONException {
		Log.i(TAG, "findAllPipettingEvents");

		Set<PipettingEvent> pipettingEvents = new HashSet<PipettingEvent>();
		JSONObject tmp;
		PipetteEvent pipetteEvent;

		// A null array throws, but a row whose stored fields fail to parse still yields an entry,
		// because buildPipettingEventMFButton logs those errors instead of throwing.
		JSONArray array = mPipetteEventDao.findAllPipetteEvent();

		if (array == null) { // error
			throw new JSONException("Unable to find all PipettingEvents");
		}

		for (int i = 0; i < array.length(); i++) {
			tmp = new JSONObject(array.getString(i));
			pipetteEvent = GsonHelper.parsePipetteEventMFButton(tmp);
			// Goes into a HashSet, so events equal under PipettingEvent's equals merge into one
			// and order is lost.
			pipettingEvents.add(buildPipettingEventMFButton(pipetteEvent));
		}

		return pipettingEvents;
	}
	
	public static Set<PipettingEventM2> findAllPipettingEventsM2()
			throws JSONException {
		Log.i(TAG, "findAllPipettingEvents");

		Set<PipettingEventM2> pipettingEvents = new HashSet<PipettingEventM2>();
		JSONObject tmp;
		PipetteEventM2 pipetteEventM2;

		// Same rebuild as the button events, turning each M2 row into a PipettingEventM2 held in a
		// HashSet.
		JSONArray array = mPipetteEventM2Dao.findAllPipetteEventM2();

		if (array == null) { // error
			throw new JSONException("Unable to find all PipettingEvents");
		}

		for (int i = 0; i < array.length(); i++) {
			tmp = new JSONObject(array.getString(i));
			pipetteEventM2 = GsonHelper.parsePipetteEventM2(tmp);
			pipettingEvents.add(buildPipettingEventM2(pipetteEventM2));
		}

		return pipettingEvents;
	}

	public static List<PipettingEvent> findPipetteEventMFButtonBySerial(String serialNumber)
			throws JSONException {
		Log.i(TAG, "findPipetteEventMFButtonBySerial serialNumber="
				+ serialNumber);

		JSONArray array = mPipetteEventDao
				.findPipetteEventBySerial(serialNumber);
		List<PipettingEvent> pipettingEventList = new ArrayList<PipettingEvent>();
		JSONObject tmp;
		PipetteEvent pipetteEvent;
		// Unlike the find-all methods, each row has its own try. A row whose JSON cannot be parsed
		// is logged and skipped, so the list can hold fewer events than the array has rows; the
		// rest keep the DAO's order.
		for (int i = 0; i < array.length(); i++) {
			try {
				tmp = new JSONObject(array.getString(i));
				pipetteEvent = GsonHelper
						.parsePipetteEventMFButton(tmp);
				pipettingEventList.add(buildPipettingEventMFButton(pipetteEvent));
			} catch (JSONException e) {
				Log.e(TAG,
						"findPipetteEventMFButtonBySerial JSONException ="
								+ e);
			}
		}

		Log.i(TAG, "findPipetteEventMFButtonBySerial pipettingEventList="
				+ pipettingEventList);

		return pipettingEventList;
	}
	
	public static List<PipettingEventM2> findPipetteEventM2BySerial(String serialNumber)
			throws JSONException {
		Log.i(TAG, "findPipetteEventM2BySerial serialNumber="
				+ serialNumber);

		JSONArray array = mPipetteEventM2Dao
				.findPipetteEventM2BySerial(serialNumber);
		
		Log.i(TAG, "findPipetteEventM2BySerial result=" + array);
		
		List<PipettingEventM2> pipettingEventList = new ArrayList<PipettingEventM2>();
		JSONObject tmp;
		PipetteEventM2 pipetteEventM2;
		// Same per-row skip as the button event lookup, so one malformed M2 row does not abort the
		// whole list.
		for (int i = 0; i < array.length(); i++) {
			try {
				tmp = new JSONObject(array.getString(i));
				pipetteEventM2 = GsonHelper
						.parsePipetteEventM2(tmp);
				pipettingEventList.add(buildPipettingEventM2(pipetteEventM2));
			} catch (JSONException e) {
				Log.e(TAG,
						"findPipetteEventM2BySerial JSONException ="
								+ e);
			}
		}

		Log.i(TAG, "findPipetteEventM2BySerial pipettingEventList="
				+ pipettingEventList);

		return pipettingEventList;
	}
	
	public static boolean deletePipetteEventMFButtonBySerial(String serialNumber)
			throws JSONException {
		
		Log.i(TAG, "deletePipetteEventMFButtonBySerial serialNumber="
				+ serialNumber);
		
		// Throws unless the DAO reports success, so true is the only value returned; the M2
		// variant below behaves the same.
		boolean result = mPipetteEventDao
				.deletePipetteEventBySerial(serialNumber);
		
		if (!result) {
			throw new JSONException("Unable to delete PipetteEvent");
		}
		
		Log.i(TAG, "deletePipetteEventMFButtonBySerial result=" + result);
		
		return result;
	}
	
	public static boolean deletePipetteEventM2BySerial(String serialNumber)
			throws JSONException {
		
		Log.i(TAG, "deletePipetteEventM2BySerial serialNumber="
				+ serialNumber);
		
		boolean result = mPipetteEventM2Dao
				.deletePipetteEventM2BySerial(serialNumber);
		if (!result) {
			throw new JSONException("Unable to delete PipetteEvent");
		}
		
		Log.i(TAG, "deletePipetteEventM2BySerial result=" + result);
		
		return result;
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	// DATA ALBY ROW
	// //
	
	private static AlbyRow buildAlbyRow(String serialNumber, String key, String value) throws JSONException {
		// Like buildPipetteRow without a model; the timestamp is the current date when the row is
		// built.
		AlbyRow albyRow = new AlbyRow();
		
		albyRow.DATA_SERIAL = serialNumber;
		albyRow.DATA_DATETIME = DataHelper.getCurrentDate();
		albyRow.DATA_KEY = key;
		albyRow.DATA_VALUE = value;
		
		return albyRow;
	}
	
	private static long createAlbyRow(String serialNumber, String key,
			String value) throws JSONException {
		Log.i(TAG, "createAlbyRow serialNumber:" + serialNumber + ", key:"
				+ key + ", value:" + value);
		
		AlbyRow albyRow = buildAlbyRow(serialNumber, key, value);
		
		long result = mAlbyRowDao.createAlbyRow(albyRow);
		
		// Same -1 failure rule as createPipetteRow, applied to ALBY_DATA.
		if (result <= -1) {
			// error
			throw new JSONException("Unable to create AlbyRow");
		}
		
		Log.i(TAG, "create AlbyRow result=" + result);
		
		return result;
	}
	
	/**
	 * Same update-then-insert merge as mergePipetteRow, applied to ALBY_DATA; it returns true or
	 * throws.
	 */
	public static boolean mergeAlbyRow(String serialNumber, String key,
			String value) throws JSONException {
		Log.i(TAG, "mergeAlbyRow serialNumber:" + serialNumber + ", key:"
				+ key + ", value:" + value);
		
		AlbyRow albyRow = buildAlbyRow(serialNumber, key, value);
		boolean result = mAlbyRowDao.updateAlbyRow(albyRow);
		
		Log.i(TAG, "updateAlbyRow result=" + result);
		
		// if no update, create a new one
		if (!result) {
			result = mAlbyRowDao.createAlbyRow(albyRow) > -1 ? true : false;
			
			Log.i(TAG, "createAlbyRow result=" + result);
			
			if (!result) {
				throw new JSONException("Unable to merge AlbyRow");
			}
		}
		
		return result;
	}
	
	public static Set<AlbyRow> findAllAlbys() throws JSONException {
		Log.i(TAG, "findAllAlbys");
		
		Set<AlbyRow> devices = new HashSet<AlbyRow>();
		JSONObject tmp;
		AlbyRow albyRow;
		
		JSONArray array = mAlbyRowDao.findAllAlbyRow();
		
		if (array == null) { // error
			throw new JSONException("Unable to find all AlbyRow");
		}
		
		for (int i = 0; i < array.length(); i++) {
			tmp = new JSONObject(array.getString(i));
			albyRow = GsonHelper.parseAlbyRow(tmp);
			// Kept in a HashSet, so AlbyRow entries that compare equal merge and order is lost.
			devices.add(albyRow);
		}
		
		return devices;
	}
	
	/**
	 * Flattens the rows into a map in the same way as findPipetteRowBySerial: a later row with a
	 * repeated key overwrites the earlier value, and a null array throws.
	 */
	public static Map<String, String> findAlbyRowBySerial(String serialNumber)
			throws JSONException {
		
		Log.i(TAG, "findAlbyRowBySerial serialNumber=" + serialNumber);
		
		Map<String, String> dataMap = new HashMap<String, String>();
		
		JSONArray array = mAlbyRowDao.findAlbyRowBySerial(serialNumber);
		
		if (array == null) {
			throw new JSONException("Unable to find AlbyRow for "
					+ serialNumber);
		}
		
		JSONObject tmp;
		AlbyRow albyRow;
		for (int i = 0; i < array.length(); i++) {
			tmp = new JSONObject(array.getString(i));
			albyRow = GsonHelper.parseAlbyRow(tmp);
			
			dataMap.put(albyRow.DATA_KEY, albyRow.DATA_VALUE);
		}
		
		return dataMap;
	}
	
	public static boolean deleteAlbyRowBySerial(String serialNumber)
			throws JSONException {
		
		Log.i(TAG, "deleteAlbyRowBySerial serialNumber=" + serialNumber);
		
		// Returns true or throws on a false DAO result, like deleteAlbyRow below.
		boolean result = mAlbyRowDao.deleteAlbyRowBySerial(serialNumber);
		
		if (!result) {
			throw new JSONException("Unable to delete AlbyRow");
		}
		
		Log.i(TAG, "deleteAlbyRowBySerial result=" + result);
		
		return result;
	}
	
	public static boolean deleteAlbyRow() throws JSONException {
		
		Log.i(TAG, "deleteAlbyRow");
		
		boolean result = mAlbyRowDao.deleteAlbyRow();
		
		if (!result) {
			throw new JSONException("Unable to delete AlbyRow");
		}
		
		Log.i(TAG, "deleteAlbyRow result=" + result);
		
		return result;
	}
}
