package com.samsung.artik.ide.tizenrt.utility;

import org.eclipse.debug.core.ILaunchManager;

/**
 * The launch modes a TizenRT launch or flash is run in, named as the debug framework names them.
 */
public enum LaunchMode {
	RUN(ILaunchManager.RUN_MODE), //
	DEBUG(ILaunchManager.DEBUG_MODE);

	private String name;

	private LaunchMode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
