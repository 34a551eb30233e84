/*
 * Polls an HTTP REST endpoint on a timer and turns each successful response body into one or more
 * device messages for the registered listener. init builds the client id, installs a process-wide
 * default authenticator, registers this object as the NetworkManager's network accessor and
 * schedules run on its own Timer. Each run checks network permission, builds the URL from
 * configuration and the gateway id, sends a GET and splits the body into messages using two
 * response headers. run records whether the network was reached in networkStatus, which
 * tryNetworkAccess returns after running one poll on the caller's thread.
 */
package com.ralmevio.velnotia.api.messaging;

import android.util.Log;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.NetworkAccessor;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.messaging.MessageListener;
import com.ralmevio.eobject.backend.core.messaging.MessageReceiver;
import com.ralmevio.eobject.backend.core.tools.authenticator.NetAuthenticator;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.velnotia.api.managers.ContextManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * This class use http rest method to receive message from the
 * defined channel. The polling period is defined in configuration file.
 */
public final class HttpReceiver extends TimerTask implements MessageReceiver, NetworkAccessor {

    private static final String TAG = "HttpReceiver";

    /**
     * Response header whose value separates the messages in the body when more than one is
     * returned.
     */
    private static final String SEPERATE_MESSAGE_STRING_KEY = "seperate-message-string";

    /**
     * Response header giving how many messages the body holds; if it is absent or not an integer,
     * getHeaderFieldInt falls back to 1.
     */
    private static final String NUMBER_OF_MESSAGE_KEY = "number-of-message";

    /**
     * The schedule call in init passes this instance as the task, and a TimerTask can be scheduled
     * only once, so init must run at most once per instance.
     */
    private Timer timer = new Timer();

    private MessageListener messageListener;

    /**
     * True after any HTTP response; false after an IOException or a malformed URL; any other
     * throwable leaves it unchanged.
     */
    private boolean networkStatus;

    private String clientId;

    private static final String CLIENT_ID = "virtualGateway";

    /**
     * Configure the authentication and start the polling timer.
     */
    @Override
    public void init() {

        // For example, serial number "A1" gives "virtualGatewayA1", which is sent as the clientId
        // request header on every poll.
        clientId = CLIENT_ID + ContextManager.getInstance().getSerialNumber();

        final String username = ConfigurationManager.getInstance().getString(
                "agent.login");
        final String userPwd = ConfigurationManager.getInstance().getString(
                "agent.password");
        // Sets the JVM-wide default Authenticator, so these credentials answer authentication
        // challenges for every URL connection in the process, not only this receiver's.
        Authenticator.setDefault(new NetAuthenticator(username, userPwd));
        // Registration lets NetworkManager probe connectivity through tryNetworkAccess.
        NetworkManager.getInstance().setNetworkAccessor(this);

        final int receiverPollingPeriod
                = ConfigurationManager.getInstance().getInt(
                "http.rest.receiver.pollingPeriod");
        // The first poll runs immediately, then repeats every configured period in milliseconds;
        // Timer rejects a period that is not positive.
        timer.schedule(this, 0, receiverPollingPeriod);
        Log.i(TAG, "receiver configured and started");
    }

    /**
     *
     * @param listener
     *            a message listener
     */
    @Override
    public void setMessageListener(final MessageListener listener) {
        this.messageListener = listener;
    }

    /**
     * Thread main loop for receiving message by polling mode.
     */
    @Override
    public void run() {
        try {

            // When access is not allowed, the poll is skipped and networkStatus keeps its previous
            // value.
            if (!NetworkManager.getInstance().isAllowedToAccessNetwork()) {
                return;
            }

            /**
             * A url is formed of the following parts
             * [scheme:][//authority][path][?query][#fragment]
             */
            URL url = getURL();
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) url.openConnection();

                final int receiverPollingPeriod
                        = ConfigurationManager.getInstance().getInt(
                        "http.rest.receiver.pollingPeriod");

                connection.setRequestMethod("GET");
                // The period is read again on each poll; a 10000 ms period gives a 5000 ms connect
                // timeout and a 5000 ms read timeout.
                connection.setConnectTimeout(receiverPollingPeriod / 2);
                connection.setReadTimeout(receiverPollingPeriod / 2);
                connection.setRequestProperty("clientId", clientId);

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder buffer = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    try {
                        String strLine;
                        // readLine drops line terminators, so a multi-line body is joined without
                        // newlines and the separator cannot be a line break.
                        while ((strLine = reader.readLine()) != null) {
                            buffer.append(strLine);
                        }
                    } finally {
                        // Close the stream
                        reader.close();
                    }

                    int nbMessage = connection.getHeaderFieldInt(NUMBER_OF_MESSAGE_KEY, 1);
                    Log.i(TAG, "receive message(s):" + nbMessage);

                    String[] summarys;
                    if (nbMessage > 1) {
                        String seperateStr = connection.getHeaderField(SEPERATE_MESSAGE_STRING_KEY);
                        // Pattern.quote makes the separator literal, so "||" splits "{a}||{b}"
                        // into two messages; trailing empty parts are dropped. With no separator
                        // header, the whole body stays one message.
                        summarys = seperateStr == null
                                ? new String[] { buffer.toString() }
                                : buffer.toString().split(Pattern.quote(seperateStr));
                    } else {
                        summarys = new String[] { buffer.toString() };
                    }

                    for (String summary : summarys) {
                        // Each message is parsed on its own, so one bad JSON string does not stop
                        // the rest; with no listener set, parsed messages are dropped.
                        try {
                            DeviceMessage deviceMessage = MessageHelper.fromJson(summary);
                            if (messageListener != null) {
                                messageListener.onReceivedMessage(deviceMessage);
                                Log.i(TAG, "message consumed : " + deviceMessage);
                            }
                        } catch (Throwable th) {
                            Log.w(TAG, "Exception was thrown when unmarshal message : " + th);
                        }
                    }
                } else if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                    Log.i(TAG, "receive message with no content");
                } else {
                    Log.w(TAG, "responseCode=" + connection.getResponseCode());
                }

                // Any response code, including errors, counts as the network having been reached.
                networkStatus = true;

            } catch (IOException e) {
                Log.w(TAG, "Exception occured" + e);
                NetworkManager.getInstance().failToAccessNetwork();
                networkStatus = false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

        } catch (MalformedURLException e) {
            Log.w(TAG, "Exception occured" + e);
            NetworkManager.getInstance().failToAccessNetwork();
            networkStatus = false;
        } catch (Throwable th) {
            Log.w(TAG, "Exception occured" + th);
        }
    }

    @Override
    public boolean tryNetworkAccess() {
        // Runs one poll on the calling thread, not the timer thread, so the returned status
        // reflects this attempt unless network access was disallowed.
        run();
        return networkStatus;
    }

    private URL getURL() throws MalformedURLException {
        String brokerUrl = ConfigurationManager.getInstance().getString("broker.url");
        int port = ConfigurationManager.getInstance().getInt("http.rest.port");
        String gatewayId = GatewayManager.getInstance().getGateway().getId();
        String restSubPattern = ConfigurationManager.getInstance().getString("http.rest.path");

        StringBuilder builder = new StringBuilder("http://");
        builder.append(brokerUrl).append(":").append(port);
        builder.append("/").append(restSubPattern).append("/").append("topic").append("/").append(gatewayId);

        Log.i(TAG, "url for receive : " + builder.toString());
        return new URL(builder.toString());
    }

}
