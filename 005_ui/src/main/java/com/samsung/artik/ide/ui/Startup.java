/*
 * Shows the package manager dialog once per configuration: at early startup it reads a boolean
 * flag from the configuration-scope preferences and, if the flag is unset, queues the dialog on
 * the display thread, then stores and flushes the flag.
 */
package com.samsung.artik.ide.ui;

import com.samsung.artik.ide.core.utils.Logger;
import com.samsung.artik.ide.ui.pkgmanager.PackageManagerDialog;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Startup class that displays the PackageManagerDialog the first time it runs in this configuration
 */
public class Startup implements IStartup {
	
	private static final String PACKAGE_MANAGER_SHOWN = "PACKAGE_MANAGER_SHOWN";
	
	@Override
	public void earlyStartup() {
		final IEclipsePreferences prefs = ConfigurationScope.INSTANCE.getNode(Activator.PLUGIN_ID);
		if (!prefs.getBoolean(PACKAGE_MANAGER_SHOWN, false)) {
			// earlyStartup is not run on the UI thread, so the dialog is queued with asyncExec.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					new PackageManagerDialog(Activator.getActiveWorkbenchWindow().getShell()).open();
					try {
						// Reached after open returns, so the flag is saved only once the dialog
						// has been closed; a flush failure is only logged.
						prefs.putBoolean(PACKAGE_MANAGER_SHOWN, true);
						prefs.flush();
					} catch (BackingStoreException e) {
						Logger.logException(e);
					}
				}
			});
		}
	}
}
