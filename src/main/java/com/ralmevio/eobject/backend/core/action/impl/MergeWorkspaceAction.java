/*
 * Rewrites gateway.xml in the given configuration directory with the result of
 * MergeGatewayHelper.merge applied to its current content. execute reads the file as UTF-8, passes
 * the text to the helper and writes the returned XML back over the same file. Any failure is
 * wrapped as ActionException; rollback does nothing, so the previous content is not restored.
 */
package com.ralmevio.eobject.backend.core.action.impl;

import com.ralmevio.eobject.backend.core.action.ExecutableAction;
import com.ralmevio.eobject.backend.core.action.exception.ActionException;
import com.ralmevio.eobject.backend.core.tools.helper.MergeGatewayHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergeWorkspaceAction extends ExecutableAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(MergeWorkspaceAction.class);

	private static final String TARGET_CONF_DIRECTORY_KEY = "target-conf-directory";

	@Override
	public void checkParameters() throws ActionException {
		LOGGER.info("check parameters for merge workspace action {}", this.parameters);

		String targetConfDirectory = this.parameters.get(TARGET_CONF_DIRECTORY_KEY);

		if(targetConfDirectory == null)
			throw new ActionException(TARGET_CONF_DIRECTORY_KEY + " entry is missing in parameters");

	}


	@Override
	public void execute() throws ActionException {
		LOGGER.info("merge workspace {}", this.parameters);

		this.checkParameters();

		String targetConfDirectory = this.parameters.get(TARGET_CONF_DIRECTORY_KEY);

		if(!targetConfDirectory.endsWith("/")) targetConfDirectory += "/";

		try{
			// read gateway.xml
			File gateway = new File(targetConfDirectory, "gateway.xml");

			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(gateway), "UTF-8"));
			StringBuilder str = new StringBuilder();
			String line = "";
			try {

				// Lines are joined without their terminators, so every line break in the file,
				// including inside element text, is gone from the text passed to the merge.
				line = in.readLine();
				while(line !=null){
					str.append(line);
					line = in.readLine();
				}

			} finally {
				in.close();
			}



			// merge current gateway.xml with new one in order to create a new updated gateway.xml file

			String xmlGatewayMerged = MergeGatewayHelper.merge(str.toString());
			// Opening the stream truncates gateway.xml before the merged XML is written, with the
			// same UTF-8 encoding used for reading.
			FileOutputStream fos = new FileOutputStream(gateway);
			try{
				fos.write(xmlGatewayMerged.getBytes("UTF-8"));
			}finally{
				fos.close();
			}
		}catch (Throwable e) {
			throw new ActionException(e);
		}

	}


	@Override
	public void rollback(Map<String, String> parameters) {
		// not yet implemented
	}
}
