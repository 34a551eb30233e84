/*
 * Downloads a binary from the bin-url entry, checks it against an optional .md5 file published
 * next to it, and writes it under the fixed directory
 * /opt/e-object-agent/updateWorkSpace/download. The saved name is the last URL segment, the name
 * UncompressAction later looks up in that same directory. rollback does nothing.
 */
package com.ralmevio.eobject.backend.core.action.impl;

import com.ralmevio.eobject.backend.core.action.ExecutableAction;
import com.ralmevio.eobject.backend.core.action.exception.ActionException;
import com.ralmevio.eobject.backend.core.tools.helper.MD5Helper;
import com.ralmevio.eobject.backend.core.tools.helper.URLHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadAction extends ExecutableAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(DownloadAction.class);

	private static final String BIN_URL_KEY = "bin-url";

	@Override
	public void checkParameters() throws ActionException {
		String binUrl = this.parameters.get(BIN_URL_KEY);

		if(binUrl==null){
			throw new ActionException("bin-url entry is missing in parameters");
		}

		try {
			// Only parses the text to reject a malformed URL; no connection is made here.
			new URL(binUrl);
		} catch (Throwable e) {
			throw new ActionException(e);
		}
	}

	@Override
	public void execute() throws ActionException {
		this.checkParameters();

		String fileToDownload = this.parameters.get(BIN_URL_KEY);
		LOGGER.debug("fileToDownload={}",fileToDownload);
		String fileName = fileToDownload.substring(fileToDownload.lastIndexOf('/')+1);
		//On récupère l'url sans le nom du fichier + nom fichier-extension * remplacé par md5
		String md5FileToDownload = fileToDownload.substring(0, fileToDownload.lastIndexOf('/')+1) + (fileName.indexOf('.') < 0 ? fileName : fileName.substring(0, fileName.indexOf('.'))) + ".md5";

		try {
			URL url = new URL(fileToDownload);
			URL urlMd5 = new URL(md5FileToDownload);
			byte[] result;
			try {
				// The whole file is held in memory as a byte array before anything is written.
				result = URLHelper.getBytesOfURL(url);
				try {
					byte[] md5 = URLHelper.getBytesOfURL(urlMd5);
					// The .md5 body is decoded with the platform default charset and passed to
					// MD5Helper.check as text; a mismatch stops before the file is written.
					if(!MD5Helper.check(result, new String(md5))){
						throw new ActionException("check md5 failed");
					} 
				} catch (NoSuchAlgorithmException e) {
					LOGGER.warn("following exception was thrown", e);
					throw new ActionException("check md5 failed");
				} catch (IOException e){
					// Any IOException while fetching the checksum, such as a missing .md5 file,
					// skips verification and the download goes on.
					LOGGER.debug("no md5 found for check");
				}

				File downloadFile;
				try {
					File downloadDirectory = new File("/opt/e-object-agent/updateWorkSpace", "download");
					if(!downloadDirectory.exists()){
						// Created on first use, including any missing parent directories.
						downloadDirectory.mkdirs();
					}
					downloadFile = new File(downloadDirectory, fileName);

					// A file with the same name already in the directory is overwritten.
					FileOutputStream fos = new FileOutputStream(downloadFile);
					try {
						fos.write(result);
						fos.flush();
					} catch (IOException e) {
						LOGGER.warn("an IOException was thrown", e);
						throw new ActionException("writting in file failed", e);
					}finally{
						// close can itself throw IOException, which the outer catch reports as a
						// download failure.
						fos.close();
					}
				} catch (FileNotFoundException e) {
					throw new ActionException("open file failed", e);
				} 
			} catch (IOException e) {
				throw new ActionException("fail to download file " + fileToDownload, e);
			}
		} catch (MalformedURLException e) {
			throw new ActionException(fileToDownload + " url is malformed", e);
		}

	}

	@Override
	public void rollback(Map<String, String> parameters) {
		// not yet implemented
	}
}
