package com.samsung.artik.ide.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class NetworkUtils {

	/**
	 * Timeouts in milliseconds, shared by downloads and the online check.
	 */
	private final static int CONNECT_TIMEOUT = 5000;
	private final static int READ_TIMEOUT = 10000;
	
	/**
	 * Downloads a file from the given URL to the specified output file.
	 * 
	 * @throws Exception If there is no Internet connection or the download fails
	 */
	public static void downloadFile(URL url, File toFile, SubMonitor sm) throws Exception {
		if (sm == null) sm = SubMonitor.convert(new NullProgressMonitor());
		
		if (!online()) {
			throw new Exception("You are currently offline.  Please check your Internet connection.");
		}

		// creating the target dir
		if (!toFile.getParentFile().mkdirs() && !toFile.getParentFile().exists()) {
			Logger.logError("File mkdirs returned false: exists=" + toFile.getParentFile().exists() 
							+ ", " + toFile.getParentFile().getAbsolutePath());
		}
		
		// Create a connection to the file location
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		sm.subTask("Downloading " + url);
		// Work is in bytes. getContentLength returns -1 when the server sends no length.
		sm.setWorkRemaining(connection.getContentLength());
		
		// download to a temp file first and move on success
		File tempFile = new File(toFile.getAbsolutePath()+".tmp");
		InputStream in = connection.getInputStream();
		FileOutputStream out = null;
		int bytesRead = 0; // for logging
		try {
			out = new FileOutputStream(tempFile);
			int len;
			byte[] buffer = new byte[500000];
			
			// download until the end of the stream is reached, or cancelled
			while ((len = in.read(buffer)) != -1) {
				bytesRead += len;
				out.write(buffer, 0, len);
				sm.worked(len);
				Thread.sleep(20);
				if (sm.isCanceled()) {
					Logger.logError("File download canceled: " + tempFile.getAbsolutePath());
					// A cancelled download leaves a partial .tmp file, which is deleted below.
					break;
				}
			}
		}
		finally {
			if (out != null) out.close();
			in.close();
		}

		// if we download the whole thing
		if (!sm.isCanceled()) {
			
			// delete old target file if applicable
			if (toFile.exists()) {
				// The old file is removed before the move. REPLACE_EXISTING also covers the case
				// where it remains.
				toFile.delete();
			}
			
			// move the temp file
			if (!tempFile.exists()) {
				Logger.logError("Temp file does not exist:" + tempFile.getAbsolutePath());
			}
			try {
				Path mvPath = Files.move(tempFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (mvPath == null || !mvPath.toFile().exists()) {
					Logger.logError("Move download file does not exist: " + toFile.getAbsolutePath());
				}
			}
			catch (Exception e) {
				// A failed move is logged and fails the download.
				Logger.logError("Failed to rename temp file from " + tempFile.getAbsolutePath()
						+ " to " + toFile.getAbsolutePath()
						+ " due to exception " + e.toString());
				Logger.logError(bytesRead + " read from " + url.toString());
				throw e;
			}
		}
		
		// delete temp file if canceled
		else {
			tempFile.delete();
		}
	}
	
	/** 
	 * Attempts to connect to samsung.com to check if we have any
	 * connectivity to the Internet.
	 */
	public static boolean online() {
		// Only a 200 response counts as online. Any other code, or any exception, returns false.
		try {
			HttpURLConnection connection=
					  (HttpURLConnection) new URL("http://www.samsung.com").openConnection();
					  connection.setConnectTimeout(CONNECT_TIMEOUT);
					  connection.setReadTimeout(READ_TIMEOUT);
					  connection.connect();
					  int code=connection.getResponseCode();
					  connection.disconnect();
					  if (code != HttpURLConnection.HTTP_OK) {
						  Logger.logWarning("Online check failed to connect with response code " + code);
					  }
					  return code == HttpURLConnection.HTTP_OK;
		}
		catch (Exception e) {
			Logger.logError("Online check failed to connect with exception " + e.toString());
			return false;
		}
	}
}
