/*
 * Collects everything read from one input stream into a string. It is run on its own thread by
 * ProcessExecutor, and its content is read after that thread has been joined.
 */
package com.ralmevio.eobject.backend.core.tools;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessInputStreamReader implements Runnable {

	private StringBuilder content = new StringBuilder();
	private InputStream is;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ProcessInputStreamReader.class);

	public ProcessInputStreamReader(InputStream is) {
		this.is = is;
	}

	@Override
	public void run() {
		try {
			int read;
			while ((read = is.read()) != -1) {
				// Each byte value from 0 to 255 becomes one char; no character set decoding is
				// done.
				content.append((char) read);
			}
		} catch (IOException e) {
		} finally {
			try {
				// The stream is closed whether reading ended normally or with an error.
				is.close();
			} catch (IOException e) {
			}
		}
	}

	public String getContent() {
		return content.toString();
	}

}
