package com.ralmevio.eobject.backend.core.tools.authenticator;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;

import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

public class NetAuthenticator extends Authenticator {

	// username to use
	private String	login;

	// password to use
	private String	password;

	// construction
	public NetAuthenticator( final String login, final String password) {

		// copy
		this.login = login;
		this.password = password;

	}

	// method to get the password authentication
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {

		// get the requestor type
		RequestorType type = getRequestorType();

		// do it
		switch (type) {

			case SERVER:
				// use the configured login and password, with the configured hosts only
				if (!isAgentHost(getRequestingHost())) {
					return null;
				}
				return new PasswordAuthentication(login, password.toCharArray());

			case PROXY:

				// get the login and password
				String proxyUser = System.getProperty("http.proxyUser", "user");
				String proxyPassword = System.getProperty("http.proxyPassword", "pwd");

				// return the password
				return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());

		}

		// otherwise bad
		throw new RuntimeException("type " + type + " not supported");

	}

	// tells whether the host is the configured e-object server's or broker's, the only ones given the agent's login
	public static boolean isAgentHost(final String host) {
		final ConfigurationManager configuration = ConfigurationManager.getInstance();
		try {
			return host.equalsIgnoreCase(new URL(configuration.getString("server.eobject.url")).getHost())
					|| host.equalsIgnoreCase(configuration.getString("broker.url"));
		} catch (MalformedURLException e) {
			return false;
		}
	}

}
