/*
 * Calls the e-object server over HTTP for the local gateway held by GatewayManager: it reads the
 * server's version and time, pushes the gateway as XML or field by field, changes its status,
 * provisions it and fetches its model back. Each call reads the agent login and password from
 * ConfigurationManager and installs them as the JVM-wide default Authenticator. It then builds its
 * URL from the configured server base plus a path, and disconnects when done. Every public method
 * locks the class monitor, so calls run one at a time.
 */
package com.ralmevio.eobject.backend.core.eobjectservice;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.tools.authenticator.NetAuthenticator;
import com.ralmevio.eobject.backend.core.tools.helper.URLHelper;
import com.ralmevio.eobject.core.model.AbstractDevice;
import com.ralmevio.eobject.core.model.Gateway;
import com.ralmevio.eobject.core.model.enums.DeviceStatus;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EObjectServiceCaller {

	/**
	 * LOGGER.
	 */
	private final static Logger LOGGER = LoggerFactory
			.getLogger(EObjectServiceCaller.class);

	/**
	 * The constructor is private because the class offers only static methods.
	 */
	private EObjectServiceCaller() {
	}

	/**
	 * gets the version from the eobject server
	 * 
	 * @return
	 * @throws IOException
	 *             communication problem
	 */
	public static String getVersion() throws IOException {
		// Locks the class object explicitly, which is the same monitor the synchronized static
		// methods use, so this call is serialized with them too.
		synchronized (EObjectServiceCaller.class) {
			// CONFIGURE AUTHENTICATION
			final String agentName = ConfigurationManager
					.getInstance().getString(
							"agent.login");
			final String agentPassword = ConfigurationManager
					.getInstance().getString(
							"agent.password");
			// Authenticator.setDefault replaces the process-wide default that HttpURLConnection
			// consults when the server asks for credentials; setting it under the lock keeps it in
			// place for this request.
			Authenticator.setDefault(new NetAuthenticator(agentName,
					agentPassword));

			final HttpURLConnection connection = (HttpURLConnection) getURL(
					"/api/e-object/version").openConnection();
			try {
				// The same limits as the plug-in's getTime call, so a server that never answers
				// cannot hold the class monitor for good.
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(2000);

				// getResponseCode opens the connection and sends the GET, so the timeouts above
				// must be set before it.
				final int responseCode = connection.getResponseCode();
				final String responseMessage = connection.getResponseMessage();
				// Only exactly 200 counts as success, so a 204, for example, ends in the
				// IOException below.
				if (responseCode == 200) {
					String result = "";
					final DataInputStream in = new DataInputStream(
							connection.getInputStream());
					try {
						String line = null;
						// readLine strips line terminators, so a multi-line body is joined with no
						// separator: lines "1.2" and "3" give "1.23".
						while ((line = in.readLine()) != null) {
							result += line;
						}
					} finally {
						in.close();
					}
					return result;
				} else {
					throw new IOException("get version failed : code="
							+ responseCode + ", msg=" + responseMessage);
				}

			} finally {
				// Runs after success and after every exception, so the connection is released
				// whatever the response.
				connection.disconnect();
			}
		}
	}

	/**
	 * gets the time from the eobject server
	 * 
	 * @param timeout
	 *            in milli
	 * @return
	 * @throws IOException
	 *             communication problem
	 */
	public static String getTime(final int timeout) throws IOException {
		synchronized (EObjectServiceCaller.class) {
			// CONFIGURE AUTHENTICATION
			final String agentName = ConfigurationManager
					.getInstance().getString(
							"agent.login");
			final String agentPassword = ConfigurationManager
					.getInstance().getString(
							"agent.password");
			Authenticator.setDefault(new NetAuthenticator(agentName,
					agentPassword));

			final HttpURLConnection connection = (HttpURLConnection) getURL(
					"/api/e-object/time").openConnection();
			try {
				// The caller's timeout, in milliseconds, bounds both connecting and each read;
				// HttpURLConnection treats 0 as no limit and rejects negative values.
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);

				final int responseCode = connection.getResponseCode();
				final String responseMessage = connection.getResponseMessage();
				if (responseCode == 200) {
					String result = "";
					final DataInputStream in = new DataInputStream(
							connection.getInputStream());
					try {
						String line = null;
						while ((line = in.readLine()) != null) {
							result += line;
						}
					} finally {
						in.close();
					}
					return result;
				} else {
					throw new IOException("get eobject time failed : code="
							+ responseCode + ", msg=" + responseMessage);
				}

			} finally {
				connection.disconnect();
			}
		}
	}

	/**
	 * update the e-object server with current gateway model
	 * 
	 * @throws IOException
	 *             communication problem
	 */
	public synchronized static void updateGatewayWithXML() throws IOException {
		final String agentName = ConfigurationManager
				.getInstance().getString(
						"agent.login");
		final String agentPassword = ConfigurationManager
				.getInstance().getString(
						"agent.password");
		Authenticator.setDefault(new NetAuthenticator(agentName,
				agentPassword));

		// Only non-2xx responses, marshalling errors and other I/O errors reach the caller. A
		// malformed URL or a rejected method is logged, and the method then returns normally.
		try {
			final HttpURLConnection con = (HttpURLConnection) getURL(
					"/api/e-object/updateGatewayWithXML").openConnection();
			try {
				// setRequestMethod can throw ProtocolException, which the catch below only logs.
				con.setRequestMethod("POST");
				con.setRequestProperty("content-type", "text/xml");
				// Must be set before getOutputStream can be used to write the XML body.
				con.setDoOutput(true);
				try {
					// Builds a JAXBContext for Gateway on each call; its marshaller writes the
					// current gateway straight into the request body.
					final JAXBContext context = JAXBContext
							.newInstance(Gateway.class);
					final Marshaller marshaller = context.createMarshaller();
					marshaller.marshal(GatewayManager
							.getInstance().getGateway(), con
							.getOutputStream());
					con.getOutputStream().flush();
					// Reading the response code completes the request, so the whole body must
					// already be written.
					final int responseCode = con.getResponseCode();
					final String responseMessage = con.getResponseMessage();

					// Any 2xx is accepted, such as 201 or 204, while a 404 or 500 becomes an
					// IOException with the server's code and message.
					if (responseCode < 200 || responseCode > 299) {
						throw new IOException(
								"update gateway with xml failed : code="
										+ responseCode + ", msg="
										+ responseMessage);
					}

				} catch (final JAXBException e) {
					// Wraps the JAXB failure so callers only have to handle IOException.
					throw new IOException("update gateway with xml marshalling failed", e);
				}

			} catch (final ProtocolException e) {
				LOGGER.warn("following exception was thrown", e);
			} finally {
				con.disconnect();
			}
		} catch (final MalformedURLException e) {
			LOGGER.warn("following exception was thrown", e);
		}

	}

	/**
	 * update the gateway on eobject server with each field parsing with
	 * java.reflection
	 * 
	 * @throws IOException
	 *             communication problem
	 */
	public synchronized static void updateGatewayAttributes()
			throws IOException {
		final String agentName = ConfigurationManager
				.getInstance().getString(
						"agent.login");
		final String agentPassword = ConfigurationManager
				.getInstance().getString(
						"agent.password");
		Authenticator.setDefault(new NetAuthenticator(agentName,
				agentPassword));

		// Collects the fields to send before any request is made.
		final List<Field> fields = new ArrayList<Field>();

		Class<?> c = GatewayManager.getInstance()
				.getGateway().getClass();

		// Walks from the gateway's concrete class up through each superclass, because
		// getDeclaredFields returns only the fields declared on one class. After Object,
		// getSuperclass returns null and the loop ends.
		while (c != null) {
			for (Field field : c.getDeclaredFields()) {
				if (!AbstractDevice.FORBIDDEN_GENERAL_ATTRIBUTES_REMOTE_UPDATE
						.contains(field.getName())) {

					// Keeps only primitives, String, Integer, Long and enums, which leaves out
					// collections and nested objects.
					if (field.getType().isPrimitive()
							|| field.getType() == String.class
							|| field.getType() == Integer.class
							|| field.getType() == Long.class
							|| field.getType().isEnum()) {
						fields.add(field);
					}
				}
			}
			c = c.getSuperclass();
		}

		// Reads the id once, while the field values below come from the gateway that
		// GatewayManager returns on each pass.
		final String gatewayId = GatewayManager
				.getInstance().getGateway().getId();
		for (Field field : fields) {
			try {
				// Lets reflection read private fields.
				field.setAccessible(true);

				Gateway gateway = GatewayManager.getInstance().getGateway();

				try {
					String valueString;
					// A null value becomes the empty string, so it is skipped below along with
					// blank values such as "  ".
					if (field.get(gateway) == null) {
						valueString = "";
					} else {
						valueString = field.get(gateway).toString();
					}
					if (valueString.trim().isEmpty()) {
						LOGGER.debug(
								"field {} will be ignored because of value null or empty",
								field.getName());
					} else {
						try {
							// For a field named x, this gives
							// /api/e-object/updateDeviceAttributes/<gatewayId>/general/x/ followed
							// by the encoded value; only the value goes through URLHelper.encode.
							final String updateDeviceAttributePath = new MessageFormat(
									"/api/e-object/updateDeviceAttributes/{0}/{1}/{2}/{3}")
									.format(new Object[] {
											gatewayId,
											"general",
											field.getName(),
											URLHelper.encode(valueString) });

							final HttpURLConnection conn = (HttpURLConnection) getURL(
									updateDeviceAttributePath).openConnection();
							try {
								// No request method is set, so HttpURLConnection sends a GET, and
								// reading the code is what sends it.
								final int responseCode = conn.getResponseCode();
								final String responseMessage = conn
										.getResponseMessage();
								if (responseCode < 200 || responseCode > 299) {
									throw new IOException(
											"eobjectService returned code="
													+ responseCode + " msg="
													+ responseMessage);
								}
							} catch (final ProtocolException e) {
								LOGGER.warn("following exception was thrown", e);
							} finally {
								conn.disconnect();
							}
						} catch (final MalformedURLException e) {
							LOGGER.warn("following exception was thrown", e);
						}
					}

					field.setAccessible(false);

				} catch (IllegalAccessException e) {
					LOGGER.warn("following exception was thrown", e);
				}

			} catch (final Throwable e) {

				// Catches everything for this field, including the IOException for a non-2xx reply
				// above, so a failing field is logged and the loop goes on to the next one;
				// per-field failures never leave the method.
				LOGGER.warn("following exception was thrown updating field "
						+ field.getName(), e);
			}
		}
	}

	/**
	 * update the gateway status in eobject server
	 * 
	 * @param status
	 *            new DeviceStatus
	 * @throws IOException
	 *             communication problem
	 */
	public synchronized static void updateGatewayStatus(
			final DeviceStatus status) throws IOException {
		// Only ACTIVE and UPGRADING pass; any other status, or null, fails here before credentials
		// are set or a connection is opened.
		final List<DeviceStatus> authorizedStatus = Arrays.asList(
				DeviceStatus.ACTIVE, DeviceStatus.UPGRADING);
		if (!authorizedStatus.contains(status)) {

			throw new IOException(
					"changeStatus e-object service only accepts following status "
							+ authorizedStatus + ", current is " + status);
		}

		final String agentName = ConfigurationManager
				.getInstance().getString(
						"agent.login");
		final String agentPassword = ConfigurationManager
				.getInstance().getString(
						"agent.password");
		Authenticator.setDefault(new NetAuthenticator(agentName,
				agentPassword));

		try {
			// The path ends with the gateway id and the status's string form, both appended
			// without encoding.
			final HttpURLConnection con = (HttpURLConnection) getURL(
					"/api/e-object/upgradeGateway/"
							+ GatewayManager.getInstance()
									.getGateway().getId() + "/" + status)
					.openConnection();
			try {
				// Sends a POST with no body, and the response code read next is what sends the
				// request.
				con.setRequestMethod("POST");
				final int responseCode = con.getResponseCode();
				final String responseMessage = con.getResponseMessage();
				if (responseCode < 200 || responseCode > 299) {
					throw new IOException(
							"update status failed : code=" + responseCode
									+ ", msg=" + responseMessage);
				}
			} catch (final ProtocolException e) {
				LOGGER.warn("following exception was thrown", e);
			} finally {
				con.disconnect();
			}
		} catch (final MalformedURLException e) {
			LOGGER.warn("following exception was thrown", e);
		}
	}

	/**
	 * auto provision the gateway to eobject server
	 * 
	 * @throws IOException
	 *             communication problem
	 */
	public synchronized static void autoprovision() throws IOException {
		final String agentName = ConfigurationManager
				.getInstance().getString(
						"agent.login");
		final String agentPassword = ConfigurationManager
				.getInstance().getString(
						"agent.password");
		Authenticator.setDefault(new NetAuthenticator(agentName,
				agentPassword));

		try {
			// Posts the same XML as updateGatewayWithXML, but to the provisioning endpoint.
			final HttpURLConnection con = (HttpURLConnection) getURL(
					"/api/provisioning/basic/provision").openConnection();
			try {
				con.setRequestMethod("POST");
				con.setRequestProperty("content-type", "text/xml");
				con.setDoOutput(true);
				try {
					final JAXBContext context = JAXBContext
							.newInstance(Gateway.class);
					final Marshaller marshaller = context.createMarshaller();
					marshaller.marshal(GatewayManager
							.getInstance().getGateway(), con
							.getOutputStream());
					// The marshaller has already written the body, so this call sends the request
					// and waits for the reply.
					final int responseCode = con.getResponseCode();
					final String responseMessage = con.getResponseMessage();

					if (responseCode < 200 || responseCode > 299) {
						throw new IOException("eobjectService returned code="
								+ responseCode + " msg=" + responseMessage);
					}

				} catch (final JAXBException e) {
					throw new IOException("autoprovision marshalling failed", e);
				}
			} catch (final ProtocolException e) {
				LOGGER.warn("following exception was thrown", e);
			} finally {
				con.disconnect();
			}
		} catch (final MalformedURLException e) {
			LOGGER.warn("following exception was thrown", e);
		}
	}

	/**
	 * gets the gateway model from e-object server
	 * 
	 * @return gateway model
	 * @throws IOException
	 *             communication problem
	 * @throws JAXBException
	 *             xml unmarshalling
	 */
	public synchronized static Gateway getEObjectModel()
			throws IOException, JAXBException {
		final String agentName = ConfigurationManager
				.getInstance().getString(
						"agent.login");
		final String agentPassword = ConfigurationManager
				.getInstance().getString(
						"agent.password");
		Authenticator.setDefault(new NetAuthenticator(agentName,
				agentPassword));

		// Unlike the other paths, this one URL-encodes the gateway id.
		final HttpURLConnection con = (HttpURLConnection) getURL(
				"/api/gateway/get/"
						+ URLHelper.encode(GatewayManager.getInstance()
								.getGateway().getId())).openConnection();
		try {
			final int responseCode = con.getResponseCode();
			final String responseMessage = con.getResponseMessage();
			// As in getVersion, only 200 is accepted.
			if (responseCode != 200) {
				throw new IOException("get eobject model failed : code="
						+ responseCode + ", msg=" + responseMessage);
			}

			// Unmarshals the body straight from the stream into a new Gateway. A JAXBException
			// here reaches the caller unchanged, while the XML-sending methods wrap it.
			return (Gateway) JAXBContext.newInstance(Gateway.class)
					.createUnmarshaller().unmarshal(con.getInputStream());

		} finally {
			con.disconnect();
		}

	}

	/**
	 * gets the url
	 * 
	 * @param suffix
	 * @return
	 * @throws MalformedURLException
	 */
	private static URL getURL(final String suffix)
			throws MalformedURLException {
		// Joins the configured server.eobject.url and the suffix with no separator, so each suffix
		// supplies its own leading slash. new URL throws MalformedURLException if the result is
		// not a valid URL.
		final String url = ConfigurationManager
				.getInstance().getString("server.eobject.url") + suffix;
		LOGGER.debug("access to url : {}", url);
		return new URL(url);
	}
}
