/*
 * Command handler that opens the package manager dialog over the active shell of the triggering
 * event and returns null as the command result.
 */
package com.samsung.artik.ide.ui.pkgmanager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class PackageManagerHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		new PackageManagerDialog(HandlerUtil.getActiveShellChecked(event)).open();
		return null;
	}
	
}
