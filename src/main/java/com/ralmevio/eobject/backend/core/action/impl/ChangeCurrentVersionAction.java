/*
 * Switches the active version of an installed service by repointing a symbolic link from one
 * version directory to another using shell commands. checkParameters requires four entries. It
 * also checks that the current version directory matches the canonical parent of the agent's
 * config directory, and that the link path exists. execute reruns those checks, removes the link
 * with rm -f and recreates it with ln -s to the target; when rollback is enabled it stores the
 * directories swapped in rollbackParameters. rollback merges those entries into parameters, reruns
 * execute to point the link back, then starts the service through RestartAgentAction.
 */
package com.ralmevio.eobject.backend.core.action.impl;

import com.ralmevio.eobject.backend.core.action.ExecutableAction;
import com.ralmevio.eobject.backend.core.action.exception.ActionException;
import com.ralmevio.eobject.backend.core.launch.params.LaunchAgentParams;
import com.ralmevio.eobject.backend.core.tools.ProcessExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeCurrentVersionAction extends ExecutableAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChangeCurrentVersionAction.class);

	/**
	 * Keys read by both checkParameters and execute; rollback writes the same keys, so rollback
	 * parameters feed straight back into execute.
	 */
	private static final String SERVICE_NAME_KEY = "service-name";
	private static final String CURRENT_VERSION_DIRECTORY_KEY = "current-version-directory";
	private static final String SYMBOLIC_LINK_PATH_KEY = "symbolic-link-path";
	private static final String TARGET_VERSION_DIRECTORY_KEY = "target-version-directory";

	/**
	 * Builds "ln -s <source> <target>", where the first argument is what the link points to and
	 * the second is the link path, so execute passes the target version directory first and the
	 * link path second.
	 */
	private String getCommandCreateLink(String sourceDirectory, String targetDirectory) {
		StringBuilder str = new StringBuilder();
		str.append("ln ");
		str.append("-s ");
		str.append(sourceDirectory).append(" ");
		str.append(targetDirectory);
		return str.toString();
	}

	@Override
	public void checkParameters() throws ActionException {
		LOGGER.info("change current version : {}", parameters);

		String targetVersionDirectory = this.parameters.get(TARGET_VERSION_DIRECTORY_KEY);
		String currentVersionDirectory = this.parameters.get(CURRENT_VERSION_DIRECTORY_KEY);
		String symbolicLinkPath = this.parameters.get(SYMBOLIC_LINK_PATH_KEY);
		String serviceName = this.parameters.get(SERVICE_NAME_KEY);

		// All four entries must be present; the first missing one, in this order, ends the check.
		if(targetVersionDirectory == null)
			throw new ActionException(TARGET_VERSION_DIRECTORY_KEY + " entry is missing in parameters");
		if(currentVersionDirectory == null)
			throw new ActionException(CURRENT_VERSION_DIRECTORY_KEY + " entry is missing in parameters");
		if(symbolicLinkPath == null)
			throw new ActionException(SYMBOLIC_LINK_PATH_KEY + " entry is missing in parameters");
		if(serviceName == null)
			throw new ActionException(SERVICE_NAME_KEY + " entry is missing in parameters");

		try {
			// The config directory's parent is canonicalised (symbolic links resolved) but
			// currentVersionDirectory is compared as given, so it must already be the resolved
			// absolute path. Example: config /opt/app/current/conf, where current links to
			// /opt/app/v1, gives /opt/app/v1, which must equal the parameter.
			File source = new File(LaunchAgentParams.getConfigDirectory()).getParentFile();
			if(!source.getCanonicalFile().equals(new File(currentVersionDirectory)))
				throw new ActionException("current directory " + currentVersionDirectory + " is unavailable");
		} catch (IOException e) {
			// getCanonicalFile can throw IOException; that case is reported with the same message
			// as a mismatch.
			throw new ActionException("current directory " + currentVersionDirectory + " is unavailable", e);

		}

		File link = new File(symbolicLinkPath);
		// File.exists follows the link, so a dangling link whose target is gone also fails this
		// check.
		if(!link.exists()) throw new ActionException("symbolic link " + symbolicLinkPath + " not found");
	}

	@Override
	public void execute() throws ActionException {
		LOGGER.info("change current version : {}", this.parameters);

		// Running the checks here means callers need not call checkParameters first, and rollback
		// gets the same validation on its swapped parameters.
		this.checkParameters();

		String targetVersionDirectory = this.parameters.get(TARGET_VERSION_DIRECTORY_KEY);
		String currentVersionDirectory = this.parameters.get(CURRENT_VERSION_DIRECTORY_KEY);
		String symbolicLinkPath = this.parameters.get(SYMBOLIC_LINK_PATH_KEY);
		String serviceName = this.parameters.get(SERVICE_NAME_KEY);

		try {
			// The old link is removed first because ln -s onto an existing link to a directory
			// creates the new link inside that directory instead of replacing it; -f keeps an
			// absent link from failing this step.
			ProcessExecutor rmLink = new ProcessExecutor("rm -f " + symbolicLinkPath);
			rmLink.execute();

			ProcessExecutor createLink = new ProcessExecutor(this.getCommandCreateLink(targetVersionDirectory, symbolicLinkPath));
			createLink.execute();

			//set parameters used for rollback in case of exception
			if(this.rollback){
				// Current and target are swapped, so executing with these parameters points the
				// link back at the previous version.
				this.rollbackParameters.put(TARGET_VERSION_DIRECTORY_KEY, currentVersionDirectory);
				this.rollbackParameters.put(CURRENT_VERSION_DIRECTORY_KEY, targetVersionDirectory);
				this.rollbackParameters.put(SYMBOLIC_LINK_PATH_KEY, symbolicLinkPath);
				this.rollbackParameters.put(SERVICE_NAME_KEY, serviceName);
			}
		} catch (Throwable e) {
			// Rollback parameters are recorded only after both commands ran; any failure,
			// including from the process calls, becomes ActionException.
			throw new ActionException("change symbolic link failed", e);
		}

	}

	@Override
	public void rollback(Map<String, String> parameters) {
		// Incoming entries overwrite the stored ones, so the swapped directories replace those
		// used by the forward run.
		this.parameters.putAll(parameters);

		try {
			//rollback : switch new & current directory
			this.execute();
			//restart the agent after a rollback
			RestartAgentAction restartAgentAction = new RestartAgentAction();
			// The restart takes its service name from the rollback parameters; an ActionException
			// from either the link swap or the restart is only logged, not passed to the caller.
			restartAgentAction.getParameters().put(SERVICE_NAME_KEY, parameters.get(SERVICE_NAME_KEY));
			restartAgentAction.execute();
		} catch (ActionException e) {
			LOGGER.warn("following exception was thrown", e);
		}

	}
}
