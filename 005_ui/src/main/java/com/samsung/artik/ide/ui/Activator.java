/*
 * Keeps the running plug-in instance in a static field between start and stop, and offers lookups
 * of the current workbench window and page. Both lookups return null while the workbench is
 * closing, run their query on the display thread through syncExec, and fall back to the first
 * window or page when none is active; the page lookup calls the window lookup from inside its
 * runnable.
 */
package com.samsung.artik.ide.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.samsung.artik.ide.ui";
	
	/**
	 * Set in start and cleared in stop, so getDefault returns null outside that span.
	 */
	private static Activator plugin;
	
	public Activator() {
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
	
	public static IWorkbenchPage getActiveWorkbenchPage() {
		// The one-element array lets the anonymous runnable hand its result back; it stays null if
		// no window or page is found.
		final IWorkbenchPage[] pages = new IWorkbenchPage[1];
		if (PlatformUI.getWorkbench().isClosing()) {
			return null;
		}
		// syncExec blocks until the runnable has run on the UI thread, so pages[0] is filled
		// before the return below.
		Display.getDefault().syncExec(new Runnable() {
						
			@Override
			public void run() {
				IWorkbenchWindow workbenchWindow = Activator.getActiveWorkbenchWindow();
				if (workbenchWindow == null) {
					return;
				}
				
				pages[0] = workbenchWindow.getActivePage();
				if (pages[0] == null) {
					if (workbenchWindow.getPages().length == 0) {
						return;
					}
					// Pick the first one
					pages[0] = workbenchWindow.getPages()[0];
				}
			}
		});
		
		return pages[0];
	}
	
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		final IWorkbenchWindow[] windows = new IWorkbenchWindow[1];
		if (PlatformUI.getWorkbench().isClosing()) {
			return null;
		}
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				IWorkbench workbench = PlatformUI.getWorkbench();
				Display display = workbench.getDisplay();
				if (display == null || display.isDisposed()) {
					return;
				}
				windows[0] = workbench.getActiveWorkbenchWindow();
				if (windows[0] == null) {
					if (workbench.getWorkbenchWindowCount() == 0) {
						return;
					}
					// Pick the first one
					windows[0] = workbench.getWorkbenchWindows()[0];
				}
			}
		});
		return windows[0];
	}
}
