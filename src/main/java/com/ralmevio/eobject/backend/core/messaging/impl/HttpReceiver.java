/*
 * Polls an HTTP REST endpoint on a fixed timer for messages addressed to this gateway and passes
 * each decoded DeviceMessage to the registered listener. init reads the configuration, installs a
 * default authenticator with the agent credentials and registers itself with NetworkManager as the
 * network accessor. It then schedules itself on its own Timer, starting at once. Each run issues a
 * GET only when NetworkManager allows network access, splits a multi-message body using a
 * separator taken from a response header, and records networkStatus. tryNetworkAccess runs one
 * poll on the caller's thread and reports that status.
 */
package com.ralmevio.eobject.backend.core.messaging.impl;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.NetworkAccessor;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.messaging.MessageListener;
import com.ralmevio.eobject.backend.core.messaging.MessageReceiver;
import com.ralmevio.eobject.backend.core.tools.authenticator.NetAuthenticator;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see MessageReceiver.
 */
public final class HttpReceiver extends TimerTask implements MessageReceiver, NetworkAccessor {

	/**
	 * Response header giving how many messages the body holds; when absent, one message is
	 * assumed.
	 */
	private static final String NUMBER_OF_MESSAGE_KEY = "number-of-message";

	/**
	 * Response header carrying the literal string that separates messages when the count is above
	 * one.
	 */
	private static final String SEPERATE_MESSAGE_STRING_KEY = "seperate-message-string";

	/*
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpReceiver.class);

	/**
	 * Internal timer.
	 */
	private Timer timer = new Timer();

	/**
	 * The message listener.
	 */
	private MessageListener messageListener;

	/**
	 * Network status in last execution.
	 */
	private boolean networkStatus;

	@Override
	public void init() {
		// retrieve values
		String httpURL = ConfigurationManager.getInstance().getString("broker.url");
		// These values are only logged; getURL and run read the configuration again on every poll.
		int httpPort = ConfigurationManager.getInstance().getInt("http.rest.port");
		String destinationName = GatewayManager.getInstance().getGateway().getId();
		String restPath = ConfigurationManager.getInstance().getString("http.rest.path");
		int pollingPeriod = ConfigurationManager.getInstance().getInt("http.rest.receiver.pollingPeriod");

		// retrieve authentication values
		String login = ConfigurationManager.getInstance().getString("agent.login");
		String password = ConfigurationManager.getInstance().getString("agent.password");

		// create the authenticator
		Authenticator.setDefault(new NetAuthenticator(login, password));

		LOGGER.info("config of receiver : httpURL={}, httpPort={}, destinationName={}, destinationType={}, restPath={}, pollingPeriod={}ms", httpURL, httpPort,
				destinationName, "topic", restPath, pollingPeriod);

		// register receiver to NetworkManager
		NetworkManager.getInstance().setNetworkAccessor(this);

		// starts the receiving process
		timer.schedule(this, 0, pollingPeriod);

		LOGGER.info("receiver configured and started");
	}

	@Override
	public void setMessageListener(MessageListener listener) {
		this.messageListener = listener;
	}

	@Override
	public synchronized void run() {
		try {
			// launch reception only if allowed
			if (NetworkManager.getInstance().isAllowedToAccessNetwork()) {
				URL url;
				try {
					url = getURL();
				} catch (MalformedURLException e) {
					LOGGER.warn("exception occured", e);
					NetworkManager.getInstance().failToAccessNetwork();
					networkStatus = false;
					return;
				}

				try {
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					try {
						// poll only for the configured amount of time
						int pollingPeriod = ConfigurationManager.getInstance().getInt("http.rest.receiver.pollingPeriod");
						urlConnection.setRequestMethod("GET");
						// Connect and read each get half the period, so one poll takes roughly at
						// most a period. For example, 10000 ms gives 5000 ms each.
						urlConnection.setConnectTimeout(pollingPeriod / 2);
						urlConnection.setReadTimeout(pollingPeriod / 2);
						// Identifies this gateway to the server on each poll.
						urlConnection.setRequestProperty("clientId", GatewayManager.getInstance().getGateway().getId());

						if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							StringBuilder buffer = new StringBuilder();
							String line;
							// The body is decoded as UTF-8, and readLine strips line breaks. Lines
							// are joined with nothing between them, so a separator must not depend
							// on newlines.
							BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

							try {
								while ((line = in.readLine()) != null) {
									buffer.append(line);
								}
							} finally {
								in.close();
							}

							// The count only decides whether to split; the number of pieces comes
							// from the split itself. For example, a header of 3 with separator
							// "##" turns "a##b##c" into three strings. Pattern.quote makes regex
							// characters in the separator match literally.
							int nbMsgInMessages = urlConnection.getHeaderFieldInt(NUMBER_OF_MESSAGE_KEY, 1);
							LOGGER.info("receive {} message(s)", nbMsgInMessages);
							String[] messagesInJSON;
							if (nbMsgInMessages > 1) {
								// messages were concatenate using a separation string.
								// Retrieve the string and split messagesStr in an array of messages
								String seperateMessageStr = urlConnection.getHeaderField(SEPERATE_MESSAGE_STRING_KEY);
								messagesInJSON = buffer.toString().split(Pattern.quote(seperateMessageStr));
							} else {
								messagesInJSON = new String[] { buffer.toString() };
							}
							// Each piece is decoded on its own, so one bad message is logged and
							// the rest are still delivered. Without a listener, messages are
							// decoded and dropped.
							for (String messageInJSON : messagesInJSON) {
								try {
									// create DeviceMessage
									DeviceMessage deviceMessage = MessageHelper.fromJson(messageInJSON);

									// notify receiver
									if (messageListener != null) {
										messageListener.onReceivedMessage(deviceMessage);
										LOGGER.info("message consumed : {}", deviceMessage);
									}
								} catch (Throwable e) {
									LOGGER.warn("exception was thrown when unmarshal message {} : {}", messageInJSON, e);
								}
							}
						} else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
							// 204 means nothing is waiting; it still counts as a successful
							// network access.
							LOGGER.debug("receive message with no content");
						} else {
							// Any other status is only logged; because a response arrived,
							// networkStatus is still set to true below.
							LOGGER.warn("responseCode={}, responseMessage={}", urlConnection.getResponseCode(), urlConnection.getResponseMessage());
						}

						// network access is possible
						networkStatus = true;
					} finally {
						urlConnection.disconnect();
					}
				} catch (IOException e) {
					LOGGER.warn("an exception occured", e);
					// Only I/O failures and malformed URLs are reported to NetworkManager as
					// network failures.
					NetworkManager.getInstance().failToAccessNetwork();
					networkStatus = false;
				}
			}
		} catch (Throwable t) {
			// Keeps exceptions from leaving run; an exception escaping a TimerTask would end the
			// Timer thread and stop all further polls.
			LOGGER.warn("following exception was thrown", t);
		}
	}

	@Override
	public synchronized boolean tryNetworkAccess() {
		// Shares the object lock with the timer's runs, so a probe never overlaps a poll. When
		// network access is not allowed, run does nothing, and the returned value is whatever the
		// last poll recorded.
		this.run();
		return networkStatus;
	}

	/**
	 * Generates the URL used for HTTP receiving.
	 *
	 * @return An URL combining the server address, port used for receiving and the device id.
	 * @throws MalformedURLException
	 *             Thrown when the URL cannot be generated.
	 */
	private URL getURL() throws MalformedURLException {
		String httpURL = ConfigurationManager.getInstance().getString("broker.url");
		int httpPort = ConfigurationManager.getInstance().getInt("http.rest.port");
		String destinationName = GatewayManager.getInstance().getGateway().getId();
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

		LOGGER.debug("url for receive : {}", strbuild.toString());
		return new URL(strbuild.toString());
	}
}
