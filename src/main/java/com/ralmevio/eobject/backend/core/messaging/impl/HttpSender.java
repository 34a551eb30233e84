/*
 * Sends each DeviceMessage as a JSON request body to a topic URL built from configuration. init
 * only reads configuration for logging and installs a JVM-wide authenticator with the agent
 * credentials. sendMessage is synchronized, so only one send runs at a time. A refused network, a
 * malformed URL, an I/O error and a non-2xx status each hand the message to
 * NetworkManager.failToSendMessage.
 */
package com.ralmevio.eobject.backend.core.messaging.impl;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.messaging.MessageSender;
import com.ralmevio.eobject.backend.core.tools.authenticator.NetAuthenticator;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see MessageSender.
 */
public final class HttpSender implements MessageSender {

	/*
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpSender.class);

	@Override
	public void init() {
		// retrieve values
		String httpURL = ConfigurationManager.getInstance().getString("broker.url");
		// These values only feed the log line; getURL reads them again for every send, so
		// configuration changes apply to the next message.
		int httpPort = ConfigurationManager.getInstance().getInt("http.rest.port");
		String destinationName = ConfigurationManager.getInstance().getString("sender.destinationName");
		String restPath = ConfigurationManager.getInstance().getString("http.rest.path");

		// retrieve authentication values
		String login = ConfigurationManager.getInstance().getString("agent.login");
		String password = ConfigurationManager.getInstance().getString("agent.password");

		// create the authenticator
		Authenticator.setDefault(new NetAuthenticator(login, password));

		LOGGER.info("sender initialized with config : httpURL={}, httpPort={}, destinationName={}, destinationType={}, restPath={}", httpURL, httpPort, destinationName,
				"topic", restPath);

	}

	@Override
	public synchronized void sendMessage(DeviceMessage deviceMessage) {
		// launch sending only if allowed
		if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
			URL url;
			try {
				// builds the URL
				url = getURL();
			} catch (MalformedURLException e) {
				LOGGER.warn("an exception occured", e);
				// A URL that cannot be built is treated like any other failed send, so the message
				// still reaches NetworkManager.
				NetworkManager.getInstance().failToSendMessage(deviceMessage);
				return;
			}

			try {
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				try {
					// sets the required properties
					urlConnection.setRequestProperty("content-type", "application/json");
					// Passes the message's own device id as a header alongside the body.
					urlConnection.setRequestProperty("deviceId", deviceMessage.getDeviceId());
					// Enabling output makes the connection send a body; HttpURLConnection then
					// switches its default GET method to POST.
					urlConnection.setDoOutput(true);

					// transforms the message in JSON format
					String messageInJSON = MessageHelper.toJson(deviceMessage);
					// writes the message payload
					DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
					// Writes the JSON as UTF-8 bytes to match the declared JSON content type;
					// DataOutputStream is used here only to write raw bytes.
					out.write(messageInJSON.getBytes("UTF-8"));
					out.flush();
					out.close();

					// Reading the response code completes the exchange. Only 200 to 299 counts as
					// success; for example, 204 succeeds and 404 or 500 fails.
					int responseCode = urlConnection.getResponseCode();
					LOGGER.debug("send : message={}, responseCode={}, responseMessage={}", messageInJSON, responseCode, urlConnection.getResponseMessage());
					if (responseCode < 200 || responseCode >= 300) {
						// notify the message sending has failed
						NetworkManager.getInstance().failToSendMessage(deviceMessage);
					}
				} finally {
					urlConnection.disconnect();
				}
			} catch (IOException e) {
				LOGGER.warn("an exception occured", e);
				// I/O failures while connecting, writing or reading the status also hand the
				// message back to NetworkManager.
				NetworkManager.getInstance().failToSendMessage(deviceMessage);
			}
		} else {
			// notify the message sending has failed
			NetworkManager.getInstance().failToSendMessage(deviceMessage);
		}
	}

	/**
	 * Generates the URL used for HTTP sending.
	 *
	 * @return An URL combining the server address, port used for sending and the configured destination name.
	 * @throws MalformedURLException
	 *             Thrown when the URL cannot be generated.
	 */
	private URL getURL() throws MalformedURLException {
		// Same URL shape as the receiver, but the last segment is the configured
		// sender.destinationName instead of the gateway id.
		String httpURL = ConfigurationManager.getInstance().getString("broker.url");
		int httpPort = ConfigurationManager.getInstance().getInt("http.rest.port");
		String destinationName = ConfigurationManager.getInstance().getString("sender.destinationName");
		String restPath = ConfigurationManager.getInstance().getString("http.rest.path");
		StringBuilder strbuild = new StringBuilder();
		strbuild.append("http://");
		strbuild.append(httpURL);
		strbuild.append(":");
		strbuild.append(httpPort);
		strbuild.append("/");
		strbuild.append(restPath);
		strbuild.append("/");
		strbuild.append("topic");
		strbuild.append("/");
		strbuild.append(destinationName);

		LOGGER.debug("url for send : {}", strbuild.toString());
		return new URL(strbuild.toString());
	}
}
