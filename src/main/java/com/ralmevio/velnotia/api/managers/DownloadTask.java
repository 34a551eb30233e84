/*
 * Runs one HTTP GET download on an AsyncTask and lets the calling thread wait synchronously for
 * its outcome. launch starts the inner DownloadingTask, which writes the file under the public
 * Downloads directory in doInBackground and hands back a JSON result with url, file and result
 * through processFinish from onPostExecute. Meanwhile launch polls the volatile downloadedFile
 * field every 25 ms for up to five seconds, returning the file path on success and throwing
 * RuntimeException on failure, interruption or timeout.
 */
package com.ralmevio.velnotia.api.managers;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask implements AsyncResponse {
	
	private static final String TAG = "Download Task";
	private static final String SUCCESS = "SUCCESS";
	private static final String FAIL = "FAIL"; 
	private static final int TIMEOUT = 5 * 1000 ;
	private static final String DOWNLOAD_RESULT = "result";
	private static final String DOWNLOAD_FILE = "file";
	private static final String DOWNLOAD_URL = "url";

	private String downloadUrl = "";
	private String downloadFilePath = "";
	private String downloadFileName = "";
	/**
	 * Written by processFinish from onPostExecute on the main thread and read by the thread
	 * polling in launch; volatile makes the write visible to it. Null means no result yet.
	 */
	private volatile JSONObject downloadedFile = null;

	public DownloadTask(String downloadFileName, String saveFilePath, String urlToDownload) {
		this.downloadUrl = urlToDownload;
		this.downloadFileName = downloadFileName;
		this.downloadFilePath = saveFilePath;
	}

	public String launch() throws RuntimeException{
		
		// Cleared first so a result from an earlier launch on this object is not returned again.
		downloadedFile = null;
		DownloadingTask downloadingTask = new DownloadingTask();
		downloadingTask.delegate = this;
		downloadingTask.execute();
		
		boolean timeout = false; 
		final Date startTime = new Date();
		do {
			// Restores the interrupt flag before turning the interruption into the
			// RuntimeException callers already handle.
			try {Thread.sleep(25);} catch (InterruptedException e) {Thread.currentThread().interrupt(); throw new RuntimeException("Download interrupted");}
			if (downloadedFile != null) {
				try {
					// A FAIL result has no file left: it ends like a timeout.
					if (FAIL.equals(downloadedFile.getString(DOWNLOAD_RESULT))) {
						throw new RuntimeException("Download file failed");
					}
					return downloadedFile.getString(DOWNLOAD_FILE);
				} catch (JSONException e) {
					// A malformed result is logged and polling goes on, so it ends in the timeout
					// below.
					Log.e(TAG, "JSONException e:" + e.getMessage());
				}				
			}
			Date currentTime = new Date();

			// TIMEOUT is 5000 ms; with 25 ms sleeps that is about 200 checks before giving up.
			if(currentTime.getTime() - startTime.getTime() > TIMEOUT)
				timeout = true ;

		} while (timeout == false);

		throw new RuntimeException("Download file Timeout");
	}

	@Override
	public void processFinish(JSONObject downloadedFile) {
		this.downloadedFile = downloadedFile;
	}

// Private Download Task	
	private class DownloadingTask extends AsyncTask<Object, Object, Object> {

	    File apkStorage = null;
	    File outputFile = null;
		/**
		 * Set by launch before execute; processResponse calls it, so it must be set by the time
		 * onPostExecute runs.
		 */
		public AsyncResponse delegate=null;

		private JSONObject createSuccess(String downloadUrl, String downloadFile) throws JSONException {
			
			JSONObject result = new JSONObject();
			result.put(DOWNLOAD_URL, downloadUrl);
			result.put(DOWNLOAD_FILE, downloadFile);
			result.put(DOWNLOAD_RESULT, SUCCESS);
			return result;
		}

		private JSONObject createFail(String downloadUrl, String downloadFile) throws JSONException {
			
			JSONObject result = new JSONObject();
			result.put(DOWNLOAD_URL, downloadUrl);
			result.put(DOWNLOAD_FILE, downloadFile);
			result.put(DOWNLOAD_RESULT, FAIL);
			return result;
		}

		private void processResponse(Object response) throws JSONException, RuntimeException {
			
			JSONObject downloadResult;
			// When doInBackground could build no JSON, the delegate is never called; onPostExecute
			// logs the exception and launch runs into its timeout.
			if (response != null && response instanceof JSONObject) {
				downloadResult = (JSONObject) response;

			} else
				throw new RuntimeException("Unable to download file");
			
			Log.i(TAG, "onPostExecute processDownloadedFiles downloadResult:" + downloadResult);
			
			delegate.processFinish(downloadResult);

		}
		
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();  
	    }
	    
	    @Override
	    protected void onPostExecute(Object response) {
	    	
	    	try {
	    		processResponse(response);
	    		
	    	} catch (Exception e) {
	    		Log.e(TAG, "Download Failed with Exception - " + e.getLocalizedMessage());

	    	}
	         super.onPostExecute(response);
        }

		@Override
		protected Object doInBackground(Object... arg0) {

			JSONObject result = null;
			try {
				
				File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				// downloadFilePath, such as "/app/2/", is resolved relative to the Downloads
				// directory; mkdirs creates any missing parents.
				File appDirectory = new File(downloadsDirectory, downloadFilePath );
				
		        if(!appDirectory.exists()) {
		        	appDirectory.mkdirs();
		        }
		        
		        // An existing file is considered already downloaded
		        outputFile = new File(appDirectory, downloadFileName);
		        if(!outputFile.exists()) {
		        	outputFile.createNewFile();

		        	boolean completed = false;
		        	try {
				        URL url = new URL(downloadUrl);
				        HttpURLConnection c = (HttpURLConnection) url.openConnection();
				        try {
					        c.setRequestMethod("GET");
					        c.connect();
					
					        // Any status other than 200, redirects included, becomes an
					        // IOException and so a FAIL result in the outer catch.
					        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					            Log.e(TAG, "Server returned HTTP " + c.getResponseCode()
					                    + " " + c.getResponseMessage());
					            throw new IOException("Server returned HTTP " + c.getResponseCode());
					        }
					
					        FileOutputStream fos = new FileOutputStream(outputFile);
					        InputStream is = c.getInputStream();
					
					        byte[] buffer = new byte[1024];
					        int len1 = 0;
					      
					        try {
					            // Copies in 1 KB chunks until read returns -1 at end of stream;
					            // the inner finally closes both streams even if a write throws.
					            while ((len1 = is.read(buffer)) != -1) {
					                fos.write(buffer, 0, len1);
					            }
					        } finally {
					            fos.close();
					            is.close();
					        }
				        }
						finally
						{
							c.disconnect();
						}
						// Reached only when connect, status check and copy all finished without
						// throwing.
						completed = true;
		        	} finally {
		        		// An incomplete file must not be taken for a finished download later
		        		if (!completed) {
		        			outputFile.delete();
		        		}
		        	}
		        }
		        
				// Also reached with no network use when the file already existed.
				result = createSuccess(downloadUrl, outputFile.getAbsolutePath());
				
			} catch (org.json.JSONException e) {
				// A JSON error leaves result null, which processResponse rejects, so the waiting
				// caller ends in a timeout.
				Log.e(TAG, "Download JSONException " + e.getMessage());
				outputFile = null;

			} catch (Exception e) {
				try {
					// The FAIL result still carries the path, though the file may already be
					// deleted; launch treats FAIL as an error and never reads the path.
					result = createFail(downloadUrl, outputFile.getAbsolutePath());
					Log.e(TAG, "Download Error Exception " + e.getMessage());
					outputFile = null;
				} catch (JSONException jsonException) {
					Log.e(TAG, "Download JSONException" + jsonException.getMessage());
					outputFile = null;
				}

			}
			
			Log.i(TAG, "Result=" + result);
			return result;  

		}

	}
	
}
