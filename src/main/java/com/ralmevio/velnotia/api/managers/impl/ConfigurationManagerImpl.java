/*
 * Builds one flat map of string settings, shared by every instance because it is static, and
 * answers typed lookups from it. init fills the map in three steps: agent credentials from the
 * auth asset, fixed platform defaults, then IoT host, key, URLs and gateway id from the IoT asset.
 * A JSON failure in either asset step is logged and only stops that step, so the defaults are
 * stored whatever the assets hold. getString, getInt and getBoolean read raw values back and parse
 * them, so init must run before any other manager reads settings.
 */
package com.ralmevio.velnotia.api.managers.impl;

import android.util.Log;

import com.ralmevio.eobject.backend.core.exception.ConfigurationException;
import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.velnotia.api.helpers.AssetsHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationManagerImpl extends ConfigurationManager {
    private static final String TAG =ConfigurationManagerImpl.class.getSimpleName();
    /**
     * Static and filled only by init; getConfiguration hands out this same map, so a caller's put
     * or remove changes what every getter returns.
     */
    private static Map<String, String> configuration = new HashMap<String, String>();

  /*EoBject platform*/
    public static final String COMMUNICATION_CONFIG_VAL = "{}";
    public static final String HTTP_REST_PATH_VAL = "jms-rest-bridge";
    public static final String HTTP_REST_PORT_VAL = "8161";
    public static final String SENDER_DESTINATION_NAME_VAL = "toM2M";
    public static final String HTTP_REST_RECEIVER_POLLING_PERIOD_VAL = "10000";
    public static final String STOMP_PORT_VAL = "61613";
    public static final String MQTT_PORT_VAL = "1883";
    public static final String MQTTS_PORT_VAL = "8883";
    public static final String NETWORK_MAX_NUMBER_OF_CONSECUTIVE_FAILURES_VAL = "3";
    public static final String NETWORK_TIME_TO_WAIT_AFTER_FAILURES_VAL = "6000";
    /**
     * GatewayManagerImpl passes this value to CommunicationProtocoleAndroid.valueOf, so it must
     * exactly match the name of one of that enum's constants.
     */
    public static final String COMMUNICATION_PROTOCOLE_VAL = "IOT_HUB";

    /*watchDogListener*/
    public static final String WATCH_DOG_LISTENER_START_VAL = "false";
    public static final String WATCH_DOG_LISTENER_PORT_VAL = "3000";

    /*Jetty Server*/
    public static final String JETTY_SERVER_START_VAL="false";
    public static final String JETTY_SERVER_PORT_VAL="81";


    /*writing logs*/
    public static final String WRITE_STATUS_ACTIVE_VAL="false";
    public static final String WRITE_STATUS_FILE_PATH_VAL="start.log";
    /**
     * Public so other classes can read the gateway id that init copies from the IoT asset's "id"
     * field.
     */
    public final static String GATEWAY_ID = "gatewayId";

    @Override
    public void init() {

        Log.i(TAG, "init");
        // Kept in its own try so a bad auth asset leaves the two agent keys unset but still lets
        // the defaults below be stored.
        try{
            // Agent Login & password for EO platform
            JSONObject auth = AssetsHelper.loadAuth();
            configuration.put("agent.login", auth.getString("agentlog"));
            configuration.put("agent.password", auth.getString("agentpwd"));
        }
        catch(JSONException e) {
            Log.e(TAG, "JSONException e:" + e);
        }

        // EoBjects Platform configuration
        configuration.put("communication.protocole", COMMUNICATION_PROTOCOLE_VAL);
        configuration.put("stomp.port", STOMP_PORT_VAL);
        configuration.put("http.rest.port", HTTP_REST_PORT_VAL);
        configuration.put("mqtt.port", MQTT_PORT_VAL);
        configuration.put("mqtts.port", MQTTS_PORT_VAL);
        configuration.put("http.rest.path", HTTP_REST_PATH_VAL);
        configuration.put("http.rest.receiver.pollingPeriod", HTTP_REST_RECEIVER_POLLING_PERIOD_VAL);
        configuration.put("sender.destinationName", SENDER_DESTINATION_NAME_VAL);
        configuration.put("network.maxNbOfFailures", NETWORK_MAX_NUMBER_OF_CONSECUTIVE_FAILURES_VAL);
        configuration.put("network.timeToWaitAfterFailures", NETWORK_TIME_TO_WAIT_AFTER_FAILURES_VAL);
        configuration.put("communication.config", COMMUNICATION_CONFIG_VAL);
        //jetty Server
        configuration.put("jetty.server.start", JETTY_SERVER_START_VAL);
        configuration.put("jetty.server.port", JETTY_SERVER_PORT_VAL);
        //Watch Dog Listener
        configuration.put("watchDogListener.start", WATCH_DOG_LISTENER_START_VAL);
        configuration.put("watchDogListener.port", WATCH_DOG_LISTENER_PORT_VAL);
        //Logs Write
        configuration.put("write.status.active", WRITE_STATUS_ACTIVE_VAL);
        configuration.put("write.status.file.path", WRITE_STATUS_FILE_PATH_VAL);

        // getString throws on the first missing field, and earlier puts stay in the map: if
        // "brokerURL" is absent, HostName, SharedAccessKey and server.eobject.url are stored but
        // broker.url and gatewayId are not.
        try {
        // IoT configuration read from the assets
            JSONObject iot = AssetsHelper.loadIoTCfg();
                //IoTHub HostName
                configuration.put("HostName", iot.getString("hostName"));
                //IoTHub SharedAccessKey
                configuration.put("SharedAccessKey", iot.getString("sharedAccessKey"));
                //EoBject server URL
                configuration.put("server.eobject.url", iot.getString("eobjectURL"));
                // EoBjects Platform MQTT Broker URL
                configuration.put("broker.url", iot.getString("brokerURL"));
                //Gateway ID
               configuration.put(GATEWAY_ID,iot.getString("id"));
                Log.i(TAG, "HOST_NAME:" + iot.getString("hostName"));
                Log.i(TAG, "SERVER_EOBJECT_URL_KEY:"+iot.getString("eobjectURL"));
                Log.i(TAG, "GATEWAY_ID:"+iot.getString("id"));

        }catch (JSONException e) {
            Log.e(TAG, "JSONException e:" + e);
        }
    }

    @Override
    public String getString(String key) {
        // A key that init never stored gives null here, and trim then throws NullPointerException.
        String value = configuration.get(key).trim();
        if ("agent.login".equals(key)) {
            // Only the agent login is lowercased, so a stored " Agent1 " comes back as "agent1",
            // while the password keeps its case.
            value = configuration.get(key).trim().toLowerCase();
        }
        return value;
    }

    @Override
    public int getInt(String key) {
        // Parses the stored text, so "6000" gives 6000; a missing key or non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(configuration.get(key));
    }

    @Override
    public boolean getBoolean(String key) {
        // Boolean.parseBoolean is true only for "true", ignoring case, so a missing key or any
        // other text reads as false.
        return Boolean.parseBoolean(configuration.get(key));
    }

    @Override
    public Map<String, String> getConfiguration() {
        return configuration;
    }

    @Override
    public synchronized void setConfiguration(Map<String, String> _configuration) throws ConfigurationException {
        Log.i(TAG, "setConfiguration");
    }

}
