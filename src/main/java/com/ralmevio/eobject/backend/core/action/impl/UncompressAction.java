/*
 * Extracts an archive previously saved in /opt/e-object-agent/updateWorkSpace/download, the
 * directory DownloadAction writes to, into a given destination directory. execute checks both
 * entries, finds the archive by name there and streams it into ArchiveHelper.uncompressArchive. It
 * then runs chmod -R on the destination. Every failure is wrapped as ActionException, and rollback
 * does nothing.
 */
package com.ralmevio.eobject.backend.core.action.impl;

import com.ralmevio.eobject.backend.core.action.ExecutableAction;
import com.ralmevio.eobject.backend.core.action.exception.ActionException;
import com.ralmevio.eobject.backend.core.tools.ProcessExecutor;
import com.ralmevio.eobject.backend.core.tools.helper.ArchiveHelper;
import com.ralmevio.eobject.core.exception.EObjectCoreException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.compressors.CompressorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UncompressAction extends ExecutableAction{

	private static final Logger LOGGER = LoggerFactory.getLogger(UncompressAction.class);

	private static final String ARCHIVE_NAME_KEY = "archive-name";
	private static final String DESTINATION_DIRECTORY_KEY = "destination-directory";

	@Override
	public void checkParameters() throws ActionException {
		LOGGER.info("check parameters for uncompress action {}", this.parameters);

		String destinationDirectory = this.parameters.get(DESTINATION_DIRECTORY_KEY);
		String archiveName = this.parameters.get(ARCHIVE_NAME_KEY);

		if(destinationDirectory == null)
			throw new ActionException(DESTINATION_DIRECTORY_KEY + " is missing in parameters");
		if(archiveName == null)
			throw new ActionException(ARCHIVE_NAME_KEY + " is missing in parameters");

	}

	@Override
	public void execute() throws ActionException {
		LOGGER.info("uncompress {}", this.parameters);

		this.checkParameters();

		String destinationDirectory = this.parameters.get(DESTINATION_DIRECTORY_KEY);
		String archiveName = this.parameters.get(ARCHIVE_NAME_KEY);

		File downloadDirectory = new File("/opt/e-object-agent/updateWorkSpace", "download");
		// archive-name is a file name resolved inside the download directory, e.g. agent.tar.gz
		// maps to /opt/e-object-agent/updateWorkSpace/download/agent.tar.gz.
		File archive = new File(downloadDirectory, archiveName);
		if(archive.exists()){
			try {
				FileInputStream archiveInput = new FileInputStream(archive);
				try{
					ArchiveHelper.uncompressArchive(archiveName, destinationDirectory, archiveInput);
					// chmod runs only after extraction returned; u=rwx,go=rx sets mode 755 on
					// every extracted file and directory.
					new ProcessExecutor("chmod -R u=rwx,go=rx " + destinationDirectory).execute();
				}catch (ArchiveException e) {
					throw new ActionException(e);
				} catch (CompressorException e) {
					throw new ActionException(e);
				} catch (EObjectCoreException e) {
					throw new ActionException(e);
				} catch (IOException e) {
					throw new ActionException(e);
				} catch (InterruptedException e) {
					throw new ActionException(e);
				} finally {
					// Errors on close are ignored, so they cannot replace an extraction error
					// already being thrown.
					try{
						archiveInput.close();
					}catch(IOException e){

					}
				}
			} catch (FileNotFoundException e) {
				throw new ActionException(e);
			}
		}else{
			// A missing archive fails before any stream is opened.
			throw new ActionException("archive " + archiveName + " not found");
		}
	}

	@Override
	public void rollback(Map<String, String> parameters) {
		// not yet implemented
	}

}
