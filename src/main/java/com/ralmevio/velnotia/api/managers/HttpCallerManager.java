package com.ralmevio.velnotia.api.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.tools.authenticator.NetAuthenticator;
import com.ralmevio.eobject.core.model.EndDevice;
import com.ralmevio.eobject.core.model.Firmware;
import com.ralmevio.eobject.core.model.FirmwareRelease;
import com.ralmevio.velnotia.api.helpers.GsonHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to make easier the remote API call on the above application It aims to
 * consolidate any calls to the server.
 * 
 */
public class HttpCallerManager {

  /** Debug tag for LOGCAT. */
  private static final String TAG = "HttpCallerManager";

  /** The device firmware version key in the attributes map. */
  private static String DEVICE_ATTR_FIRMWARE_VERSION = "firmwareVersion";
  /** The device attributes group. */
  private static String DEVICE_ATTR_GROUP = "general";

  /** Agent login. */
  private static String login;
  /** Agent password. */
  private static String password;

  /**
   * HttpCallerManager constructor.
   */
  private HttpCallerManager() {
    // No instances are made; every member is static and the public calls synchronize on the class.
    super();
  }

  /**
   * Check the Network status. If not possible to get networkInfo, return false
   * too.
   * 
   * @return true if connectivity is available on the phone
   */
  private static boolean checkNetwork() {

    ConnectivityManager cnxManager = (ConnectivityManager) ContextManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // No active network gives null, which counts as offline. A network that is still connecting
    // already counts as available.
    NetworkInfo networkInfo = cnxManager.getActiveNetworkInfo();
    if (networkInfo != null) {
      return networkInfo.isConnectedOrConnecting();
    }

    return false;
  }

  /**
   * Set the Authenticator to be used for any request.
   */
  private static void setAuthenticator() {
    // To allow certified request on the e-Object backend
    // Credentials retrieved from configuration manager
    login = ConfigurationManager.getInstance().getString("agent.login");
    // Credentials are read again from configuration on every call, so a configuration change
    // applies to the next request.
    password = ConfigurationManager.getInstance().getString("agent.password");

    // Authenticator.setDefault is process-wide: it answers challenges for every HttpURLConnection
    // in the app, so it gives the credentials only to the configured e-object server and broker.
    Authenticator.setDefault(new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() != RequestorType.SERVER || !NetAuthenticator.isAgentHost(getRequestingHost())) {
          return null;
        }
        // The fields are read when a challenge arrives, not when the authenticator is set, so the
        // latest setAuthenticator call wins. A null password throws NullPointerException here.
        return new PasswordAuthentication(login, password.toCharArray());
      }
    });
  }

  /**
   * Get the complete URL from e-Object gateway + the given part.
   * 
   * @param url
   *          to add
   * @return the full url
   * @throws MalformedURLException
   *           url is wrong
   */
  private static URL getURL(String url) throws MalformedURLException {
    // This is plain concatenation with no separator, so the configured base must not end with "/",
    // since every path passed in starts with one.
    String fullURL = ConfigurationManager.getInstance().getString("server.eobject.url") + url;
    Log.i(TAG, "getURL url=" + fullURL);
    return new URL(fullURL);
  }

  /**
   * Build a HttpUrlConnection with GET method and JSON accept types.
   * 
   * @param url
   *          to contact
   * @return the connection
   * @throws IOException
   *           url is wrong
   * @throws ProtocolException
   *           Protocol error
   */
  private static HttpURLConnection getHttpGet(URL url) throws IOException, ProtocolException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("GET");
    // Both limits are 2000 ms. The read limit applies to each blocking read, so a slow but steady
    // response can take longer in total.
    conn.setConnectTimeout(2000);
    conn.setReadTimeout(2000);
    conn.setRequestProperty("Accept", "application/json");
    return conn;
  }

  /**
   * Build a HttpUrlConnection with POST method and JSON accept and content
   * types.
   * 
   * @param url
   *          to contact
   * @return the connection
   * @throws IOException
   *           url is wrong
   * @throws ProtocolException
   *           Protocol error
   */
  private static HttpURLConnection getHttpPost(URL url) throws IOException, ProtocolException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("Content-type", "application/json");
    conn.setConnectTimeout(2000);
    conn.setReadTimeout(2000);
    // This is needed before getOutputStream, which otherwise refuses to write a body.
    conn.setDoOutput(true);
    return conn;
  }

  /**
   * Process the result of the HttpURLConnection and extract data inside it. Be
   * careful to call this method before disconnect in a finally statement.
   * 
   * @param conn
   *          HttpURLConnection with data
   * @param caller
   *          who is calling the method
   * @return as String with data into.
   * @throws IOException
   *           error while parsing
   * @throws JSONException
   *           problem with Json response while reading
   */
  private static String getResult(HttpURLConnection conn, String caller) throws IOException, JSONException {
    // getResponseCode sends the request if it has not gone yet, so connection and timeout errors
    // surface here.
    int code = conn.getResponseCode();
    String msg = conn.getResponseMessage();
    String result = "";

    // Only 200 is accepted. Other 2xx codes such as 201 or 204 also throw the IOException below.
    if (code == HttpURLConnection.HTTP_OK) {
      // Get the result of the request
      BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      try {
        String readLine = "";
        do {
          readLine = in.readLine();
          if (readLine != null) {
            // readLine strips line terminators, so lines are joined with nothing between them: the
            // three lines {, "a":1 and } become {"a":1}. An empty 200 body returns "".
            result += readLine;
          }
        } while (readLine != null);
      } finally {
        in.close();
      }
    } else {
      throw new IOException("get " + caller + " failed : code=" + code + ", msg=" + msg);
    }
    return result;
  }

  /**
   * Write an object into an HttpURLConnection.
   * 
   * @param conn
   *          the HttpURLConnection to update
   * @param obj
   *          Object to write into to connection
   * @throws IOException
   *           error while writing
   * @throws JSONException
   */
  private static synchronized void writeObject(HttpURLConnection conn, Object obj) throws IOException, JSONException {
    Log.i(TAG, "writeObject");
    // Write the object to the connection
    String ds;

    // Holds the object's monitor while Gson walks it, so the object is serialized consistently
    // only against code that also locks on it.
    synchronized (obj) {
      Gson gson = new Gson();
      ds = gson.toJson(obj);
      Log.i(TAG, "writeObject json=" + ds);
    }

    // Write to the connection
    OutputStream out = conn.getOutputStream();
    OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
    Log.i(TAG, "writeObject write");
    osw.write(ds);
    Log.i(TAG, "writeObject flush");
    osw.flush();
    Log.i(TAG, "writeObject close");
    osw.close();
    // Reading the response code completes the request. Any code from 200 to 299 counts as success
    // here, whereas getResult accepts only 200.
    int code = conn.getResponseCode();
    Log.i(TAG, "writeObject code=" + code);
    String msg = conn.getResponseMessage();
    if (code < HttpURLConnection.HTTP_OK || code >= 300) {
      throw new IOException("update gateway with xml failed : code=" + code + ", msg=" + msg);
    } else {
      Log.i(TAG, "writeObject msg=" + msg);
    }
  }

  /**
   * Send the Gateway to the e-Object backend provisioning service.
   * 
   * @throws IOException
   *           if no connectivity to the backend
   */
  synchronized public static void autoprovision() throws IOException {
    // Get connectivity status
    NetworkManager network = NetworkManager.getInstance();
    // A refused network and every request failure are reported through failToSendMessage rather
    // than thrown to the caller.
    if (network.isAllowedToAccessNetwork() == false) {
      network.failToSendMessage(null);
      return;
    }
    // Certified request for all calls with the e-object backend
    setAuthenticator();

    try {
      URL url = getURL("/api/provisioning/basic/provision");
      // conn is obtained outside the inner try, so if getHttpPost fails there is nothing to
      // disconnect and the outer catch reports the error.
      HttpURLConnection conn = getHttpPost(url);
      try {
        writeObject(conn, GatewayManager.getInstance().getGateway());
      } finally {
        conn.disconnect();
      }
    } catch (JSONException e) {
      Log.w(TAG, "autoprovision JSONException occured:", e);
      network.failToSendMessage(null);
    } catch (IOException e) {
      Log.w(TAG, "autoprovision IOException occured:", e);
      network.failToSendMessage(null);
    }
  }

  /**
   * Send all informations about the Gateway to the e-Object backend.
   * 
   * @return readyForMessages true if gateway is ready to be send request
   * @throws IOException
   *           if no connectivity to the backend
   */
  synchronized public static boolean updateGatewayWithXML() throws IOException {
    // This becomes true only after writeObject returns, which means the backend answered with a
    // 2xx code. Every failure path leaves it false.
    boolean readyForMessages = false;
    // Get connectivity status
    NetworkManager network = NetworkManager.getInstance();
    if (network.isAllowedToAccessNetwork()) {

      // Certified request for all calls with the e-object backend
      setAuthenticator();

      try {
        URL url = getURL("/api/e-object/updateGatewayWithXML");
        HttpURLConnection conn = null;
        try {
          conn = getHttpPost(url);
          writeObject(conn, GatewayManager.getInstance().getGateway());
          readyForMessages = true;
        } finally {
          if (conn != null) {
            conn.disconnect();
          }
        }
      } catch (JSONException e) {
        Log.w(TAG, "updateGatewayWithXML JSONException occured:", e);
        network.failToSendMessage(null);
      } catch (IOException e) {
        Log.w(TAG, "updateGatewayWithXML IOException occured:", e);
        network.failToSendMessage(null);
      }
    } else {
      network.failToSendMessage(null);
    }

    return readyForMessages;
  }

  /**
   * Update attributes for the device. This use a map with id=key,
   * value=attribute data to be stored
   * 
   * @param deviceId
   *          deviceId of the endevice to update
   * @param group
   *          group of attributes to update
   * @param attributes
   *          map with all attributes to update
   * @throws IOException
   *           error while parsing
   */
  synchronized public static void updateAttributes(String deviceId, String group, Map<String, String> attributes) throws IOException {
    // Get connectivity status
    NetworkManager network = NetworkManager.getInstance();
    if (network.isAllowedToAccessNetwork()) {
      Log.i(TAG, "updateAttributes deviceId:" + deviceId + ", group:" + group);

      // Certified request for all calls with the e-object backend
      setAuthenticator();

      String apiPath;
      URL url;
      // send each non-empty attribute one by one
      MessageFormat messageFormat = new MessageFormat("/api/e-object/updateDeviceAttributes/{0}/{1}/{2}/{3}");
      // Each non-blank attribute is its own GET request. A failure is logged and reported, and the
      // loop goes on with the remaining entries. A null value throws NullPointerException at trim
      // and ends the loop.
      for (Map.Entry<String, String> entry : attributes.entrySet()) {
        if (entry.getValue().trim().length() != 0) {
          try {
            // /api/e-object/updateDeviceAttributes/{deviceId}/{groupName}/{attrName}/{attrValue}
            apiPath = messageFormat.format(new Object[] { deviceId, group, entry.getKey(), URLEncoder.encode(entry.getValue().trim()) });
            Log.i(TAG, "updateAttributes START apiPath:" + apiPath);
            url = getURL(apiPath);
            HttpURLConnection conn = null;
            try {
              conn = getHttpGet(url);
              getResult(conn, "updateAttributes");
            } finally {
              if (conn != null) {
                conn.disconnect();
              }
            }
            Log.i(TAG, "updateAttributes DONE apiPath:" + apiPath);
          } catch (JSONException e) {
            Log.w(TAG, "updateAttributes JSONException occured:" + e);
            network.failToSendMessage(null);
          } catch (IOException e) {
            Log.w(TAG, "updateAttributes IOException occured:" + e);
            network.failToSendMessage(null);
          }
        }
      }
    } else {
      network.failToSendMessage(null);
    }
  }

  /**
   * Get the end device from the backend according to its identifier.
   * 
   * @param deviceId
   *          of the device
   * @return the Endevice pulled from backend
   * @throws IOException
   *           error while parsing
   * @throws MalformedURLException
   *           Incorrect format for URL use to access backend
   */
  synchronized public static EndDevice getDevice(String deviceId) throws MalformedURLException, IOException {
    Log.i(TAG, "getDevice deviceId:" + deviceId);
    EndDevice device = null;
    // Get connectivity status
    NetworkManager network = NetworkManager.getInstance();
    // This never throws despite its signature: every exception in the try is caught. It returns
    // null on a refused network or on any failure, including a parse error.
    if (network.isAllowedToAccessNetwork()) {

      // Certified request for all calls with the e-object backend
      setAuthenticator();

      HttpURLConnection conn = null;
      try {
        URL url = getURL("/api/device/get/" + deviceId);
        Log.i(TAG, "getDevice get URL:" + url);
        conn = getHttpGet(url);
        // Read the JSON response to build the device
        String result = getResult(conn, "getDevice");
        Log.i(TAG, "getDevice result:" + result);

        JSONObject rootJSON = new JSONObject(result);
        device = GsonHelper.parseEndDevice(rootJSON);
        Log.i(TAG, "getDevice device:" + device);
      } catch (JSONException e) {
        Log.w(TAG, "getDevice JSONException occured:" + e);
        NetworkManager.getInstance().failToSendMessage(null);
      } catch (IOException e) {
        Log.w(TAG, "getDevice IOException occured:" + e);
        NetworkManager.getInstance().failToSendMessage(null);
      } catch (Exception e) {
        Log.w(TAG, "getDevice Exception occured:" + e);
        NetworkManager.getInstance().failToSendMessage(null);
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
      }
    } else {
      Log.i(TAG, "getDevice failToSendMessage");
      NetworkManager.getInstance().failToSendMessage(null);
    }
    Log.i(TAG, "getDevice return device =" + device);
    return device;
  }

  /**
   * Store the local firmware version (passed as parameter) as a device
   * attribute on the backend, then download every last firmware release the
   * backend lists for the device.
   * 
   * @param deviceId
   *          device serial to get firmware file
   * @param firmwareVersion
   *          firmware version deployed on the device
   * @throws IOException
   *           cannot check Firmware version
   */
  synchronized public static void checkFirmwares(String deviceId, String firmwareVersion) throws IOException {
    Log.i(TAG, "checkFirmwares=" + deviceId + ", firmwareVersion=" + firmwareVersion);

    // Update attribute firmwareVersion of the Endevice
    Map<String, String> attr = new HashMap<String, String>();
    attr.put(DEVICE_ATTR_FIRMWARE_VERSION, firmwareVersion);
    // This runs before the release check and makes its own network check, so a refused network
    // calls failToSendMessage here and again below.
    updateAttributes(deviceId, DEVICE_ATTR_GROUP, attr);

    // Get connectivity status
    NetworkManager network = NetworkManager.getInstance();
    if (network.isAllowedToAccessNetwork()) {

      // Certified request for all calls with the e-object backend
      setAuthenticator();

      HttpURLConnection conn = null;
      try {
        URL url = getURL("/api/firmware/lastReleases/" + deviceId);

        conn = getHttpGet(url);
        // Read the JSON response to get the list of releases
        String result = getResult(conn, "checkFirmwares");
        JSONObject rootJSON = new JSONObject(result);
        Firmware firmware = GsonHelper.parseFirmware(rootJSON);
        if (firmware.getReleases().size() > 0) {
          // Download each firmware release
          for (FirmwareRelease release : firmware.getReleases()) {
            // Only RuntimeException is caught for each release, so one failed download does not
            // stop the remaining ones.
            try {
              DownloadManager.getInstance().downloadFile(release.getUrl(), firmware.getModel(), firmware.getName(), release.getVersion());
            } catch (RuntimeException e) {
              Log.w(TAG, "checkFirmwares RuntimeException occured:", e);
              NetworkManager.getInstance().failToSendMessage(null);
            }
          }
        }
      } catch (JSONException e) {
        Log.w(TAG, "checkFirmwares JSONException occured:", e);
        NetworkManager.getInstance().failToSendMessage(null);
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
      }
    } else {
      NetworkManager.getInstance().failToSendMessage(null);
    }
  }

  /**
   * Get a new firmware version on local filesystem.
   * 
   * @param model
   *          device model to get firmware file
   * @param name
   *          device name to get firmware file
   * @param version
   *          newest firmware version
   * @param url
   *          url to get firmware file
   * @return firmware file path
   * @throws IOException
   *           issue with download mode
   */
  synchronized public static String getFirmwareRelease(String model, String name, String version, String url) throws IOException {
    // Unlike checkFirmwares, this has no network check, no authenticator and no error handling, so
    // a download failure goes straight to the caller.
    String firmwareFile = DownloadManager.getInstance().downloadFile(url, model, name, version);

    return firmwareFile;
  }

  /**
   * Get the time of the server.
   * 
   * @param timeout
   *          requested timeout, only logged
   * @return the time on the server in a string
   * @throws IOException
   *           if no connectivity to the backend
   */
  synchronized public static String getTime(int timeout) throws IOException {
    // timeout is only logged; the connection uses the fixed 2000 ms limits.
    Log.i(TAG, "getTime timeout:" + timeout);

    String dateTime = null;

    // Certified request for all calls with the e-object backend
    setAuthenticator();

    HttpURLConnection conn = null;
    try {
      URL url;
      url = getURL("/api/e-object/servertime");
      conn = getHttpGet(url);
      String result = getResult(conn, "getTime");
      Log.i(TAG, "getTime result:" + result);
      // The raw body is returned as is, without JSON parsing.
      dateTime = result;
    } catch (JSONException e) {
      Log.w(TAG, "getTime JSONException occured:", e);
      NetworkManager.getInstance().failToSendMessage(null);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    Log.i(TAG, "getDevice dateTime =" + dateTime);
    return dateTime;
  }

}
