/*
 * Reads and writes the plugin's SDK, OpenOCD and toolchain path settings in the Eclipse
 * default-scope node "com.samsung.artik.ide.tizenrt", using key names from PersistentPreferences.
 * The node is looked up once and cached in a static field. Reads trim the stored text, while
 * writes store the value exactly as given.
 */
package com.samsung.artik.ide.tizenrt.utility;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class DefaultPreferences {
	//default stack size , priority value , toolchain prefix
	public static String[] STACK_SIZE_LIST_VALUE = {"2048","4096","8192"};
	public static String PRIORITY_LEVEL_VALUE = "100";
	public static String TOOLCHAIN_PREFIX_VALUE = "arm-none-eabi-";
	public static String SDK_PATH = "sdk_path";

	/**
	 * Cached default-scope node, created on the first getPreferences call and then shared by every
	 * static read and write in this class.
	 */
	private static IEclipsePreferences fgPreferences;

	private static IEclipsePreferences getPreferences() {
		if (fgPreferences == null) {
			fgPreferences =
					DefaultScope.INSTANCE.getNode("com.samsung.artik.ide.tizenrt");
		}
		return fgPreferences;
	}

	public static String getString(String key, String defaultValue) {
		String value = getPreferences().get(key, defaultValue);
		// With a null default and no stored value, the null passes through untrimmed; otherwise "
		// /opt/sdk " comes back as "/opt/sdk".
		if (value != null) value = value.trim();
		return value;
	}

	private static void putString(String key, String value) {
		getPreferences().put(key, value);
	}

	public static String getSDKPath() {
		return getString(PersistentPreferences.PROJECT_TIZENRT_SDK_PATH, null);
	}
	
	/**
	 * This uses the key PersistentPreferences.PROJECT_TIZENRT_SDK_PATH, not the SDK_PATH constant
	 * above.
	 */
	public static void putSDKPath(String value) {
		putString(PersistentPreferences.PROJECT_TIZENRT_SDK_PATH, value);
	}
	
	public static String getOpenOCDPath() {
		return getString(PersistentPreferences.PROJECT_TIZENRT_OPENOCD_PATH, null);
	}
	
	public static void putOpenOCDPath(String value) {
		putString(PersistentPreferences.PROJECT_TIZENRT_OPENOCD_PATH, value);
	}
	
	public static String getToolChainPath() {
		return getString(PersistentPreferences.PROJECT_TOOLCHAIN_PATH_STRICT, null);
	}
	
	public static void putToolChainPath(String value) {
		putString(PersistentPreferences.PROJECT_TOOLCHAIN_PATH_STRICT, value);
	}
	
}
