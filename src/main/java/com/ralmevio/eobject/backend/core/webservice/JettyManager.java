/*
 * Starts an embedded Jetty server on the port from configuration key jetty.server.port with
 * WebServiceHandler as its handler, and stops it on request. Calling stop before start does
 * nothing because server is still null.
 */
package com.ralmevio.eobject.backend.core.webservice;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;

import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JettyManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(JettyManager.class);
	private Server server;

	/**
	 * will launch Jetty Server and wait for it in a separate thread.
	 */
	public void start() {
		this.server = new Server(ConfigurationManager.getInstance().getInt("jetty.server.port"));

		this.server.setHandler(new WebServiceHandler());

		try {
			this.server.start();
			// join blocks until the server stops, so it waits on its own thread and start returns
			// at once.
			new Thread() {
				public void run() {
					try {
						JettyManager.this.server.join();

					} catch (InterruptedException e) {
						LOGGER.warn("an Exception was thrown", e);
						throw new RuntimeException(e);

					}
				};
			}.start();
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}

	}

	public void stop() {
		if (this.server != null) {
			try {
				this.server.stop();
			} catch (Exception e) {
				LOGGER.warn("following exception was thrown", e);
			}
		}
	}

}
