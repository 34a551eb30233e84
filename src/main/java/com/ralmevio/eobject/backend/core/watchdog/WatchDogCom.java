/*
 * Serves one accepted TCP connection: it reads newline-terminated commands until the peer closes
 * the stream, answers each one with OK, and closes the socket when reading ends or fails.
 */
package com.ralmevio.eobject.backend.core.watchdog;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class will communicate with a given socketClient.
 */
public class WatchDogCom implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(WatchDogCom.class);
	private Socket socketClient;

	public WatchDogCom(Socket socketClient) {
		this.socketClient = socketClient;
	}

	@Override
	public void run() {
		DataInputStream dataInputStream;
		try {
			dataInputStream = new DataInputStream(socketClient.getInputStream());
			String command;
			// A null line means the client closed its side, which ends the loop.
			while ((command = dataInputStream.readLine()) != null) {
				LOGGER.debug("receive command : {}", command);
				treatCommand(command);
			}
		} catch (IOException e) {
			LOGGER.warn("error in reading in inputStream of clientAgent");
		} finally {
			// Runs after a normal end of stream and after any read or write failure, so the socket
			// is released either way.
			try {
				socketClient.close();
			} catch (IOException e) {
				LOGGER.warn("error in closing socket of clientAgent");
			}
		}

	}

	/**
	 * right now only return OK, whatever the command is.
	 * 
	 * @param command
	 * @throws IOException
	 */
	private void treatCommand(String command) throws IOException {
		this.socketClient.getOutputStream().write("OK\n".getBytes());
		this.socketClient.getOutputStream().flush();
	}

}
