/*
 * Wraps messages and throwables in IStatus objects tagged with the symbolic name of the plug-in's
 * bundle and writes them to the Eclipse platform log. The log methods build a status of the
 * matching severity and hand it to log. The create methods only build the status for callers to
 * use themselves.
 */
package com.samsung.artik.ide.core.utils;

import com.samsung.artik.ide.core.Activator;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class Logger {
	
	public static void logInfo(String msg) {
		log(createInfoStatus(msg, null));
	}
	public static void logWarning(String msg) {
		log(createStatus(IStatus.WARNING, msg, null));
	}
	public static void logError(String msg) {
		log(createErrorStatus(msg, null));
	}
	public static void logException(Throwable t) {
		log(createErrorStatus(null, t));
	}

	public static IStatus createInfoStatus(String msg, Throwable t) {
		return createStatus(IStatus.INFO, msg, t);
	}
	public static IStatus createWarningStatus(String msg, Throwable t) {
		return createStatus(IStatus.WARNING, msg, t);
	}
	public static IStatus createErrorStatus(String msg, Throwable t) {
		return createStatus(IStatus.ERROR, msg, t);
	}
	public static IStatus createStatus(int type, String msg, Throwable t) {
		return new Status(type, 
				Activator.getContext().getBundle().getSymbolicName(), 
				msg, 
				t);
	}
	
	private static void log(IStatus status) {
		try {
			// Any exception while getting or writing the log falls back to printing the status on
			// standard error, so the message is not lost.
			ILog log = Platform.getLog(Activator.getContext().getBundle());
			if (log != null) {
				log.log(status);
			}
		}
		catch (Exception e) {
			// ignore but log nonetheless
			System.err.println(status);
		}
	}
}
