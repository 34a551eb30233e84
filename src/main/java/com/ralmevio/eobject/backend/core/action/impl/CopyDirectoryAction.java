/*
 * Copies one directory's contents into another through FileHelper.copyDir, with a required flag
 * deciding whether files already in the target are replaced. checkParameters requires source,
 * target and flag entries and accepts only "true" or "false" in any letter case. execute reruns
 * the checks, makes both paths end in a slash and wraps any failure as ActionException. rollback
 * does nothing, so a copy is not undone.
 */
package com.ralmevio.eobject.backend.core.action.impl;

import com.ralmevio.eobject.backend.core.action.ExecutableAction;
import com.ralmevio.eobject.backend.core.action.exception.ActionException;
import com.ralmevio.eobject.backend.core.tools.helper.FileHelper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyDirectoryAction extends ExecutableAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(CopyDirectoryAction.class);

	private static final String SOURCE_DIRECTORY_KEY = "source-directory";
	private static final String TARGET_DIRECTORY_KEY = "target-directory";
	private static final String REPLACE_FILES_KEY = "replace-files";

	@Override
	public void checkParameters() throws ActionException {
		LOGGER.info("check parameters for copy directory action {}", this.parameters);

		String sourceDirectory = this.parameters.get(SOURCE_DIRECTORY_KEY);
		String targetDirectory = this.parameters.get(TARGET_DIRECTORY_KEY);
		String replaceFiles = this.parameters.get(REPLACE_FILES_KEY);

		if(sourceDirectory == null)
			throw new ActionException(SOURCE_DIRECTORY_KEY + " entry is missing in parameters");
		if(targetDirectory == null)
			throw new ActionException(TARGET_DIRECTORY_KEY + " entry is missing in parameters");
		if(replaceFiles == null)
			throw new ActionException(REPLACE_FILES_KEY + " entry is missing in parameters");

		try {
			// Boolean.parseBoolean would turn any other text into false without complaint, so the
			// value is checked here; the IllegalArgumentException is caught just below to build
			// the message.
			if(!"true".equalsIgnoreCase(replaceFiles) && !"false".equalsIgnoreCase(replaceFiles))
				throw new IllegalArgumentException(replaceFiles);
		} catch (Throwable e) {
			throw new ActionException(REPLACE_FILES_KEY + " value " + replaceFiles + " is not a boolean");
		}

	}

	@Override
	public void execute() throws ActionException {
		LOGGER.info("copy directory {}", this.parameters);
		this.checkParameters();

		String sourceDirectory = this.parameters.get(SOURCE_DIRECTORY_KEY);
		String targetDirectory = this.parameters.get(TARGET_DIRECTORY_KEY);
		String replaceFiles = this.parameters.get(REPLACE_FILES_KEY);
		// checkParameters has already limited the value to true or false in any case, e.g. "TRUE"
		// parses to true.
		boolean replaceFilesValue = Boolean.parseBoolean(replaceFiles);

		// A missing trailing slash is added, e.g. /opt/a becomes /opt/a/, so copyDir receives both
		// paths ending in a slash.
		if(!sourceDirectory.endsWith("/")) sourceDirectory += "/";
		if(!targetDirectory.endsWith("/")) targetDirectory += "/";

		try{
			FileHelper.copyDir(sourceDirectory, targetDirectory, replaceFilesValue);
		}catch(Throwable t){
			throw new ActionException(t);
		}
	}


	@Override
	public void rollback(Map<String, String> parameters) {
		// not yet implemented
	}
}
