package com.ralmevio.eobject.backend.core.watchdog;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class will wait for client connection to establish a small TCP/IP dialog.
 * 
 * communication allowed :
 * 
 * any command --> return OK, nothing more
 * 
 * 
 */
public class WatchDogListener implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(WatchDogListener.class);
	private ServerSocket serverSocket;

	public WatchDogListener() throws IOException {
		this.serverSocket = new ServerSocket(ConfigurationManager.getInstance().getInt("watchDogListener.port"));

	}

	@Override
	public void run() {
		Socket socketClient;

		while (true) {

			try {
				socketClient = serverSocket.accept();
				// new client
				new Thread(new WatchDogCom(socketClient)).start();
			} catch (IOException e) {
				if (serverSocket.isClosed()) {
					// listener was stopped
					return;
				}
				LOGGER.warn("following exception was thrown", e);
			}

		}

	}

	public void stop() throws IOException {
		if (this.serverSocket != null && !this.serverSocket.isClosed()) {
			this.serverSocket.close();
		}
	}

}
