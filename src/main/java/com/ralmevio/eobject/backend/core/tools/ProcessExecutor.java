/*
 * Runs an external command and captures its standard output, error output and exit code. execute
 * starts the process and drains both output streams on separate threads. It waits for the process
 * and for both readers, so the getters return complete text. Call the getters only after execute
 * returns.
 */
package com.ralmevio.eobject.backend.core.tools;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessExecutor {

	private String scriptName;
	private ProcessInputStreamReader streamReader;
	private ProcessInputStreamReader errorStreamReader;
	/**
	 * Stays 0 until execute has finished.
	 */
	private int exitValue;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ProcessExecutor.class);

	public ProcessExecutor(String scriptName) {
		this.scriptName = scriptName;
	}

	public void execute() throws InterruptedException, IOException {
		Runtime runtime = Runtime.getRuntime();

		LOGGER.debug("executing command : {}", scriptName);
		// The single string is split on whitespace into program and arguments; no shell runs, so
		// pipes and redirects are passed on as plain text.
		Process process = runtime.exec(scriptName);
		// Closing stdin gives the child end-of-input, so a command that reads input does not wait
		// forever.
		process.getOutputStream().close();

		// Both streams are drained at once so the child never blocks on a full output pipe while
		// waitFor is waiting.
		streamReader = new ProcessInputStreamReader(process.getInputStream());
		Thread streamThread = new Thread(streamReader);
		streamThread.start();
		errorStreamReader = new ProcessInputStreamReader(
				process.getErrorStream());
		Thread errorStreamThread = new Thread(errorStreamReader);
		errorStreamThread.start();

		exitValue = process.waitFor();
		// Joining after waitFor ensures the readers have reached end-of-stream before any content
		// is read.
		streamThread.join();
		errorStreamThread.join();

		LOGGER.debug("execution of command '{}' returned exitValue {}",
				scriptName, exitValue);
		process.destroy();
	}

	public int getExitValue() {
		return exitValue;
	}

	public String getStreamReaderContent() {
		return streamReader.getContent();
	}

	public String getErrorStreamReaderContent() {
		return errorStreamReader.getContent();
	}
}
