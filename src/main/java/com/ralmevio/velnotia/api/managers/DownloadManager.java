/*
 * Downloads one file per call and returns its local path, blocking the caller until a DownloadTask
 * succeeds or gives up. downloadFile derives the save directory and file name from its arguments,
 * notes the URL in the shared static maps, runs the task and turns any failure into an empty
 * string.
 */
package com.ralmevio.velnotia.api.managers;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DownloadManager {
	
	private static final String TAG = "DownloadManager";
	private static final int TIMEOUT = 5 * 1000 ;
	private static final String SUCCESS = "SUCCESS";
	private static final String FAIL = "FAIL"; 
	
	private static DownloadManager instance = null;
	private static Map<String,String> filesToDownload = new HashMap<String,String>();
	private static Map<String, String> filesDownloaded = new HashMap<String, String>();

	
	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls create only one,
	 * and init empties filesToDownload just once, at creation.
	 */
	public synchronized static DownloadManager getInstance() {
		
		if (instance == null) {
			Log.i(TAG, "MessageManager create getInstance");
			instance = new DownloadManager();
			instance.init();
		}
		return instance;
	}

	private synchronized static void init() {
		
		filesToDownload.clear();
	}
	
	// Download file from server
	public synchronized static String downloadFile(String urlToDownload,
												   String defaultFilePath,
												   String protocolVersion,
												   String applicationVersion) {
		
		// Stays empty when launch throws, so callers get an empty string on failure, timeout or
		// interruption rather than an exception.
		String filePath = "";
		String saveFilePath = buildSavePath(defaultFilePath, protocolVersion, applicationVersion);
		filesToDownload.put(urlToDownload,saveFilePath);
		filesDownloaded.remove(urlToDownload);
		String fileName = getFileName(urlToDownload);
		
		try {
			Log.i(TAG, "downloadFile fileName:" + fileName);
			DownloadTask downloadTask = new DownloadTask(fileName,saveFilePath, urlToDownload);
			filePath = downloadTask.launch();
			
		} catch (RuntimeException e) {
			Log.e(TAG, "downloadFile RuntimeException e:" + e.getMessage());
			
		}
			
		Log.i(TAG, "downloadFile filePath:" + filePath);
		return filePath;
	}
	
	private synchronized static String buildSavePath(String baseDirectory,
													 String protocolVersion, 
													 String applicationVersion) {
		String savePath;
		// For example base "app" and protocol "2" give "/app/2/", later resolved under the public
		// Downloads directory.
		savePath = "/" + baseDirectory + "/" + protocolVersion + "/" ;
		return savePath;
	}

	private synchronized static String getFileName(String urlToDownload) {
		String fileName;
		String[] paths = urlToDownload.split("/");
		Log.i(TAG, "paths=" + paths);
		Log.i(TAG, "paths.length=" + paths.length);
		fileName = paths[paths.length-1];
		Log.i(TAG, "fileName=" + fileName);
		return fileName;
	}
		
}
