/*
 * Starts the named system service by running "service <name> start" through ProcessExecutor.
 * execute reads the service-name entry without calling checkParameters, runs the command, and puts
 * the exit value and the standard and error output of the process into the message of the
 * ActionException it raises. rollback does nothing.
 */
package com.ralmevio.eobject.backend.core.action.impl;

import com.ralmevio.eobject.backend.core.action.ExecutableAction;
import com.ralmevio.eobject.backend.core.action.exception.ActionException;
import com.ralmevio.eobject.backend.core.tools.ProcessExecutor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestartAgentAction extends ExecutableAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(RestartAgentAction.class);

	/**
	 * Public so other actions can fill this entry; ChangeCurrentVersionAction uses the same key
	 * text.
	 */
	public static final String SERVICE_NAME_KEY = "service-name";

	@Override
	public void checkParameters() throws ActionException {
		LOGGER.info("check parameters for restart agent action {}", this.parameters);

		String serviceName = this.parameters.get(SERVICE_NAME_KEY);

		if(serviceName == null)
			throw new ActionException(SERVICE_NAME_KEY + " entry is missing in parameters");
	}

	@Override
	public void execute() throws ActionException{
		LOGGER.info("restart agent");

		// A missing entry is not rejected here; string concatenation would give the command
		// "service null start".
		String serviceName = this.parameters.get(SERVICE_NAME_KEY);

		try {
			ProcessExecutor start = new ProcessExecutor("service " + serviceName + " start");
			start.execute();
			throw new RuntimeException("restart agent failed : exitValue=" + start.getExitValue() + "; streamReader=" + start.getStreamReaderContent() + "; errorStreamReader=" + start.getErrorStreamReaderContent());
		} catch (Throwable e) {
			throw new ActionException("restart agent failed", e);
		}

	}

	@Override
	public void rollback(Map<String, String> parameters) {
		//can't
	}

}
