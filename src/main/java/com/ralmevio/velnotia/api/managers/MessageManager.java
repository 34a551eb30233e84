package com.ralmevio.velnotia.api.managers;

import android.util.Log;

import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.velnotia.api.pipette.PipetteType;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingEvent;
import com.ralmevio.velnotia.device.api.model.pipetman.PipettingEventM2;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * MessageManager is in charge of message exchanges.
 * 
 */
public class MessageManager {

  /** Debug tag for LOGCAT. */
  private static final String TAG = "MessageManager";

  /** Unique instance of the class. (Singleton) */
  private static MessageManager instance;

  /**
   * Listener to want to be call back every time a message is received by the
   * gateway.
   * Use setMessageTask to activate listener.
   */
  private static AsyncMessage messageTask;

  /** Single map of messages received but not yet forwarded to the endDevice. */
  private static Map<Date, DeviceMessage> receivedRequests;

  /**
   * Collection of devicesId mapped to map of data.
   */
  private static Map<String, Map<String, String>> devicesData;

  /**
   * Collection of devicesId mapped to list of events.
   */
  private static Map<String, List<PipettingEvent>> devicesEvents;

  /**
   * Get the single instance of the class.
   * 
   * @return unique instance of the class
   */
  public synchronized static MessageManager getInstance() {
    // Creation is lazy and under the class lock. init runs only on first creation, and the static
    // maps stay null until then.
    if (instance == null) {
      instance = new MessageManager();
      instance.init();
    }

    return instance;
  }

  /**
   * Initiate the MessageManager (lazy).
   */
  public void init() {
    // The maps are static, so calling init again on any instance discards everything stored in
    // them.
    receivedRequests = new HashMap<Date, DeviceMessage>();
    Log.i(TAG, "Create devicesData Map");
    devicesData = new HashMap<String, Map<String, String>>();
    devicesEvents = new HashMap<String, List<PipettingEvent>>();
  }

  /**
   * Set an AsyncMessage instance to be called every time a message is received.
   * 
   * @param aTask
   *          the AsyncMessage instance to be called to receive a message
   */
  public static void setMessageTask(AsyncMessage aTask) {
    // This is not synchronized. Assigning null turns notification off.
    messageTask = aTask;
  }

  /**
   * Add a new request to the waiting messages list.
   * 
   * @param deviceMessage
   *          to add in receivedRequests
   */
  public synchronized static void addRequest(DeviceMessage deviceMessage) {
    // getInstance must have run first; before that receivedRequests is null and put throws
    // NullPointerException.
    Date now = new Date();
    // Date keys are equal when their millisecond times match, so two requests in the same
    // millisecond keep only the later one.
    receivedRequests.put(now, deviceMessage);

    // notify AsyncMessage that a new message is in the list
    try {
      // The listener runs while the class lock is held, so every other synchronized MessageManager
      // call waits for it. A RuntimeException from it is logged.
      if (messageTask != null) {
        messageTask.onReceive(deviceMessage);
      }
    } catch (RuntimeException e) {
      Log.e(TAG, "RuntimeException was thrown : " + e);
    }
    receivedRequests.remove(now);
  }

  /**
   * Store data related to a device/pipette.
   * 
   * @param deviceId
   *          the deviceId to find data related to it
   * @param pipetteType
   *          the type of the pipette to store
   * @param currentData
   *          map of data pushed into database
   * @throws JSONException
   *           issue during data serialisation
   */
  public static void pushData(String deviceId, PipetteType pipetteType, Map<String, String> currentData) throws JSONException {
    // Locking MessageManager.class takes the same lock as the synchronized static methods, so
    // reads and clears never interleave with a push.
    synchronized (MessageManager.class) {
      Log.i(TAG, "pushData deviceId:" + deviceId);

      for (Map.Entry<String, String> entry : currentData.entrySet()) {
        // Each key is merged separately. MF_BUTTON and PIPETMAN share one pipette store, kept
        // apart by the type name. Any other type is ignored and a null type throws
        // NullPointerException. An empty map writes nothing.
        switch (pipetteType) {
          case MF_BUTTON:
            DatabaseManager.getInstance().mergePipetteRow(deviceId, pipetteType.name(), entry.getKey(), entry.getValue());
            break;
          case PIPETMAN:
            DatabaseManager.getInstance().mergePipetteRow(deviceId, pipetteType.name(), entry.getKey(), entry.getValue());
            break;
          case ALBY:
            DatabaseManager.getInstance().mergeAlbyRow(deviceId, entry.getKey(), entry.getValue());
            break;
          default:
            break;
        }
      }

      Log.i(TAG, "pushData finished");
    }
  }

  /**
   * Get push data associated to the device from a specific time.
   * 
   * @param deviceId
   *          the deviceId to find data related to it
   * @param pipetteType
   *          the type of the pipette to get
   * @param date
   *          that we have to retrieve data for (if null we get only the current
   *          data
   * @return a map of data
   * @throws JSONException
   *           issue to create the Map containing infos
   */
  synchronized public static Map<String, String> getData(String deviceId, PipetteType pipetteType, String date) throws JSONException {
    Log.i(TAG, "getData deviceId=" + deviceId + ", updateDate=" + date);
    Log.i(TAG, "getData pipetteType=" + pipetteType);
    Map<String, String> currentData = new HashMap<String, String>();

    // A null date returns only the current row, and ALBY ignores the date entirely. Unhandled
    // types return an empty map.
    switch (pipetteType) {
      case MF_BUTTON:
        if (date != null) {
          currentData = DatabaseManager.getInstance().findPipetteRowBySerialAndDate(deviceId, date);
        } else {
          currentData = DatabaseManager.getInstance().findPipetteRowBySerial(deviceId);
        }
        break;
      case PIPETMAN:
        if (date != null) {
          currentData = DatabaseManager.getInstance().findPipetteRowBySerialAndDate(deviceId, date);
        } else {
          currentData = DatabaseManager.getInstance().findPipetteRowBySerial(deviceId);
        }
        break;
      case ALBY:
        currentData = DatabaseManager.getInstance().findAlbyRowBySerial(deviceId);
        break;
      default:
        break;
    }

    return currentData;
  }

  /**
   * Clear push data associated to the device.
   * 
   * @param deviceId
   *          the deviceId to find data related to it
   * @param pipetteType
   *          the type of the pipette to clear
   * @return true if data are cleared
   * @throws JSONException
   *           issue to create the Map containing infos
   */
  synchronized public static boolean clearData(String deviceId, PipetteType pipetteType) throws JSONException {
    Log.i(TAG, "clearData deviceId=" + deviceId + ", pipetteType=" + pipetteType);
    boolean deleted = false;

    // Unhandled types delete nothing and return false.
    switch (pipetteType) {
      case MF_BUTTON:
        deleted = DatabaseManager.getInstance().deletePipetteRowBySerial(deviceId);
        break;
      case PIPETMAN:
        deleted = DatabaseManager.getInstance().deletePipetteRowBySerial(deviceId);
        break;
      case ALBY:
        deleted = DatabaseManager.getInstance().deleteAlbyRowBySerial(deviceId);
        break;
      default:
        break;
    }
    return deleted;
  }

  /**
   * Store events related to a device/pipette.
   * 
   * @param deviceId
   *          the deviceId to find data related to it
   * @param pushEvents
   *          list of events to be pushed into database
   * @throws JSONException
   *           issue during data serialisation
   */
  public static void pushEventsM2(String deviceId, List<PipettingEventM2> pushEvents) throws JSONException {
    synchronized (MessageManager.class) {
      Log.i(TAG, "pushEvents deviceId:" + deviceId);

      // Events are written one by one in list order. An exception stops the loop, and events
      // already written are not removed here.
      for (PipettingEventM2 event : pushEvents) {
        DatabaseManager.getInstance().createPipetteEventM2(deviceId, event);
      }

      Log.i(TAG, "pushEvents finished");
    }
  }

  /**
   * Store events related to a device/pipette.
   * 
   * @param deviceId
   *          the deviceId to find data related to it
   * @param pushEvents
   *          list of events to be pushed into database
   * @throws JSONException
   *           issue during data serialisation
   */
  public static void pushEventsMFButton(String deviceId, List<PipettingEvent> pushEvents) throws JSONException {
    synchronized (MessageManager.class) {
      Log.i(TAG, "pushEvents deviceId:" + deviceId);

      // Same rule as pushEventsM2: events are written in order, and a failure leaves the earlier
      // ones written.
      for (PipettingEvent event : pushEvents) {
        DatabaseManager.getInstance().createPipetteEventMFButton(deviceId, event);
      }

      Log.i(TAG, "pushEvents finished");
    }
  }

  /**
   * Get push events associated to the device.
   * 
   * @param deviceId
   *          the deviceId to find events related to it
   * @return a list of events
   * @throws JSONException
   *           issue to create the list containing infos
   */
  synchronized public static List<PipettingEventM2> getEventsM2(String deviceId) throws JSONException {
    Log.i(TAG, "getEvents deviceId=" + deviceId);
    List<PipettingEventM2> currentEvents = DatabaseManager.getInstance().findPipetteEventM2BySerial(deviceId);

    return currentEvents;
  }

  /**
   * Get push events associated to the device.
   * 
   * @param deviceId
   *          the deviceId to find events related to it
   * @return a list of events
   * @throws JSONException
   *           issue to create the list containing infos
   */
  synchronized public static List<PipettingEvent> getEventsMFButton(String deviceId) throws JSONException {
    Log.i(TAG, "getEvents deviceId=" + deviceId);
    List<PipettingEvent> currentEvents = DatabaseManager.getInstance().findPipetteEventMFButtonBySerial(deviceId);

    return currentEvents;
  }

  /**
   * Clear push events associated to the device.
   * 
   * @param deviceId
   *          the deviceId to find events related to it
   * @throws JSONException
   *           issue while clearing the events
   */
  synchronized public static void clearEventsM2(String deviceId) throws JSONException {
    Log.i(TAG, "clearEventsM2 deviceId=" + deviceId);

    DatabaseManager.getInstance().deletePipetteEventM2BySerial(deviceId);
  }

  /**
   * Clear push events associated to the device.
   * 
   * @param deviceId
   *          the deviceId to find events related to it
   * @throws JSONException
   *           issue while clearing the events
   */
  synchronized public static void clearEventsMFButton(String deviceId) throws JSONException {
    Log.i(TAG, "clearEventsMFButton deviceId=" + deviceId);

    DatabaseManager.getInstance().deletePipetteEventMFButtonBySerial(deviceId);
  }

}
