package com.ralmevio.eobject.backend.core.tools.authenticator;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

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
				// use the configured login and password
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

}
