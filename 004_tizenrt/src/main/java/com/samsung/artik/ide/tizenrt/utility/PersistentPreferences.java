/*
 * Stores and looks up TizenRT plugin settings across Eclipse preference scopes. Reads go through
 * getString, which tries the project value via EclipseUtils, then the CDT SharedDefaults map under
 * the plugin-id-prefixed key, then the caller's default. Writes go either to the project scope
 * through putProjectString, or through putString to the workspace (instance) scope when the key
 * already exists there and to the configuration scope otherwise. Changes stay in memory until the
 * matching flush is called. Toolchain keys are built from a hash of the trimmed toolchain name,
 * and preset configuration names are read from the SDK's libsdk folder.
 */
package com.samsung.artik.ide.tizenrt.utility;

import java.io.File;
import java.io.FileFilter;

import org.eclipse.cdt.core.templateengine.SharedDefaults;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class PersistentPreferences {
	public static final String TOOLCHAIN_NAME_KEY = "toolchain.name";
	private static final String TOOLCHAIN_PATH_KEY = "toolchain.path.%d";
	private static final String TOOLCHAIN_SEARCH_PATH_KEY = "toolchain.search.path.%d";
	private static final String TOOLCHAIN_SEARCH_PATH_OS_KEY = "toolchain.search.path.%s.%d";
	public static final String BUILD_TOOLS_PATH_KEY = "buildTools.path";
	public static final String GLOBAL_TOOLCHAIN_PATH_STRICT = "global.toolchain.path.strict";
	public static final String GLOBAL_BUILDTOOLS_PATH_STRICT = "global.buildTools.path.strict";
	public static final String WORKSPACE_TOOLCHAIN_PATH_STRICT = "workspace.toolchain.path.strict";
	public static final String WORKSPACE_BUILDTOOLS_PATH_STRICT = "workspace.buildTools.path.strict";
	public static final String PROJECT_TOOLCHAIN_PATH_STRICT = "project.toolchain.path.strict";
	public static final String PROJECT_BUILDTOOLS_PATH_STRICT = "project.buildTools.path.strict";
	public final static String PROJECT_TIZENRT_SDK_PATH = "project.tizenrt.sdk.path";
	public final static String PROJECT_TIZENRT_OPENOCD_PATH = "project.tizenrt.openocd.path";
	public final static String PROJECT_TIZENRT_OPENOCD_EXE = "project.tizenrt.openocd.exe";
	public final static String PROJECT_TIZENRT_TOOLCHAIN_PATH = "project.tizenrt.toolchain.path";
	public final static String PROJECT_TIZENRT_STACKSIZE = "project.tizenrt.stacksize";
	public final static String PROJECT_TIZENRT_PRIORITY = "project.tizenrt.priority";
	public final static String PROJECT_TIZENRT_PRECONFIG = "project.tizenrt.preConfig";
	public final static String PROJECT_SYSTEM_FLASHED_PREFIX = "project.system.flashed.";
	public final static String PROJECT_CR4_FLASH_TIME_PREFIX = "project.cr4.flash.time.";
	
	/**
	 * A non-empty project value is returned as stored, without trimming. A shared default is
	 * trimmed first, so one made only of spaces counts as absent and the caller's default is
	 * returned.
	 */
	private static String getString(String key, String defaultValue, IProject project) {
		/* First try, check whether project property is specified. */
		String value = EclipseUtils.getPreferenceValueForId("com.samsung.artik.ide.tizenrt", key, null, project);
		if (value != null && !value.isEmpty()) {
			return value;
		}
		
		/* Second try, check whether general property is specified. */
		value = SharedDefaults.getInstance().getSharedDefaultsMap().get("com.samsung.artik.ide.tizenrt" + "." + key);
		if (value == null) {
			value = "";
		}
		
		value = value.trim();
		
		if (!value.isEmpty()) {
			return value;
		}
		
		/* Third try, return default value which defined by user. */
		return defaultValue;
	}
	
	private static String getEclipseString(String key, String defaultValue) {
		Preferences preferences = ConfigurationScope.INSTANCE.getNode("com.samsung.artik.ide.tizenrt");
		return preferences.get(key, defaultValue);
	}
	
	private static String getWorkspaceString(String key, String defaultValue) {
		Preferences preferences = InstanceScope.INSTANCE.getNode("com.samsung.artik.ide.tizenrt");
		return preferences.get(key, defaultValue);
	}
	
	/**
	 * A key already present in the workspace scope keeps being updated there. Any other key goes
	 * to the configuration scope, which is shared by every workspace of the installation.
	 */
	private static void putString(String key, String value) {
		String oldValue = getWorkspaceString(key, null);
		if (oldValue != null) {
			PersistentPreferences.putWorkspaceString(key, value);
		} else {
			PersistentPreferences.putEclipseString(key, value);
		}
	}
	
	private static void putEclipseString(String key, String value) {
		// The value is trimmed before storing, so a null value throws NullPointerException here.
		value = value.trim();
		Preferences preferences = ConfigurationScope.INSTANCE.getNode("com.samsung.artik.ide.tizenrt");
		preferences.put(key, value);
	}
	
	private static void putWorkspaceString(String key, String value) {
		value = value.trim();
		Preferences preferences = InstanceScope.INSTANCE.getNode("com.samsung.artik.ide.tizenrt");
		preferences.put(key, value);
	}
	
	/**
	 * Both nodes are flushed in order inside one try. If the configuration flush throws
	 * BackingStoreException, the workspace flush is skipped and the error is silently dropped.
	 */
	public static void flush() {
		try {
			ConfigurationScope.INSTANCE.getNode("com.samsung.artik.ide.tizenrt").flush();
			InstanceScope.INSTANCE.getNode("com.samsung.artik.ide.tizenrt").flush();
		} catch (BackingStoreException e) {
			//NOP
		}
	}
	
	private static void putProjectString(String key, String value, IProject project) {
		value = value.trim();
		// Each call builds a fresh ProjectScope, and the write is only persisted once
		// flush(project) is called.
		Preferences preferences = (new ProjectScope(project)).getNode("com.samsung.artik.ide.tizenrt");
		preferences.put(key, value);
	}
	
	public static void flush(IProject project) {
		try {
			(new ProjectScope(project)).getNode("com.samsung.artik.ide.tizenrt").flush();
		} catch (BackingStoreException e) {
			//NOP
		}
	}
	
	public static String getToolchainName() {
		return getString(TOOLCHAIN_NAME_KEY, null, null /* workspace */);
	}
	
	public static void putToolchainName(String toolchainName) {
		putString(TOOLCHAIN_NAME_KEY, toolchainName);
	}
	
	/**
	 * The key is built from the absolute hash of the trimmed name. For example, " gcc " trims to
	 * "gcc", whose hashCode is 103*961 + 99*31 + 99 = 102151, giving "toolchain.path.102151".
	 * Different names with equal hashes share a key, and Math.abs leaves Integer.MIN_VALUE
	 * negative.
	 */
	public static String getToolchainKey(String toolchainName) {
		int hash = Math.abs(toolchainName.trim().hashCode());
		return String.format(TOOLCHAIN_PATH_KEY, hash);
	}
	
	public static String getToolchainPath(String toolchainName, IProject project) {
		String value = getString(getToolchainKey(toolchainName), null, project);
		// A missing setting comes back as "" rather than null, so callers never get null here.
		if (value == null || value.isEmpty()) {
			value = "";
		}
		
		return value;
	}
	
	/**
	 * This overload writes through putString (workspace or configuration scope). The overload
	 * below writes into the given project's scope.
	 */
	public static void putToolchainPath(String toolchainName, String path) {
		putString(getToolchainKey(toolchainName), path);
	}
	
	public static void putToolchainPath(String toolchainName, String path, IProject project) {
		putProjectString(getToolchainKey(toolchainName), path, project);
	}
	
	public static String getToolchainSearchKey(String toolchainName) {
		int hash = Math.abs(toolchainName.trim().hashCode());
		return String.format(TOOLCHAIN_SEARCH_PATH_KEY, hash);
	}
	
	/**
	 * The OS family goes before the hash, for example "toolchain.search.path.<os>.102151" for
	 * "gcc".
	 */
	public static String getToolchainSearchOsKey(String toolchainName) {
		int hash = Math.abs(toolchainName.trim().hashCode());
		String os = EclipseUtils.getOsFamily();
		return String.format(TOOLCHAIN_SEARCH_PATH_OS_KEY, os, hash);
	}
	
	public static String getBuildToolsPath(IProject project) {
		// The default is "", so an unset build-tools path returns an empty string, not null.
		return getString(BUILD_TOOLS_PATH_KEY, "", project);
	}
	
	public static String getTizenRTSDKPath(IProject project) {
		return getString(PROJECT_TIZENRT_SDK_PATH, null, project);
	}
	
	public static void putTizenRTSDKPath(String path, IProject project) {
		putProjectString(PROJECT_TIZENRT_SDK_PATH, path, project);
	}
	
	public static void putTizenRTToolchainPath(String path, IProject project) {
		putProjectString(PROJECT_TIZENRT_TOOLCHAIN_PATH, path, project);
	}
	
	public static String getTizenRTToolchainPath(IProject project) {
		return getString(PROJECT_TIZENRT_TOOLCHAIN_PATH, null, project);
	}
	
	public static String getOpenOCDPath(IProject project) {
		return getString(PROJECT_TIZENRT_OPENOCD_PATH, null, project);
	}
	
	public static void putOpenOCDPath(String path, IProject project) {
		putProjectString(PROJECT_TIZENRT_OPENOCD_PATH, path, project);
	}
	
	public static String getOpenOCDExe(IProject project) {
		return getString(PROJECT_TIZENRT_OPENOCD_EXE, null, project);
	}
	
	public static void putOpenOCDExe(String path, IProject project) {
		putProjectString(PROJECT_TIZENRT_OPENOCD_EXE, path, project);
	}
	
	/**
	 * Each activeMode gets its own flag key, for example "Debug" gives
	 * "project.system.flashed.Debug", stored as "1".
	 */
	public static void setSystemFlashed(String activeMode, IProject project) {
		putProjectString(PROJECT_SYSTEM_FLASHED_PREFIX + activeMode, "1", project);
	}

	public static boolean isSystemFlashed(String activeMode, IProject project) {
		// An unset flag reads as "", and only an exact "1" counts as flashed.
		String flashedFlagString = getString(PROJECT_SYSTEM_FLASHED_PREFIX + activeMode, "", project);
		if (flashedFlagString.equals("1")) {
			return true;
		}

		return false;
	}
	
	public static void putCR4FlashTime(String activeMode, String time, IProject project) {
		putProjectString(PROJECT_CR4_FLASH_TIME_PREFIX + activeMode, time, project);
	}
	
	public static String getCR4FlashTime(String activeMode, IProject project) {
		// Returns "0" when no flash time has been stored for this mode.
		return getString(PROJECT_CR4_FLASH_TIME_PREFIX + activeMode, "0", project);
	}
	
	public static String getPreConfig(IProject project) {
		return getString(PROJECT_TIZENRT_PRECONFIG, null, project);
	}
	
	public static void putPreConfig(String preConfig, IProject project) {
		putProjectString(PROJECT_TIZENRT_PRECONFIG, preConfig, project);
	}
	
	public static String getStackSize(IProject project) {
		return getString(PROJECT_TIZENRT_STACKSIZE, null, project);
	}
	
	public static void putStackSize(String size, IProject project) {
		putProjectString(PROJECT_TIZENRT_STACKSIZE, size, project);
	}
	
	public static String getPriorityLevel(IProject project) {
		return getString(PROJECT_TIZENRT_PRIORITY, null, project);
	}
	
	public static void putPriorityLevel(String level, IProject project) {
		putProjectString(PROJECT_TIZENRT_PRIORITY, level, project);
	}
	
	/**
	 * Uses the SDK path stored for the project, so it returns null when no SDK path is set.
	 */
	public static String[] getPreConfigList(IProject project) {
		return parsePreConfigFromSDKPath(getTizenRTSDKPath(project));
	}
	
	public static String[] getPreConfigList(String sdk) {
		return parsePreConfigFromSDKPath(sdk);
	}
	
	/**
	 * Returns the names of the direct subdirectories of <sdk>/libsdk, in whatever order listFiles
	 * yields. It returns null for a null path, a missing path, a path that is not a directory, no
	 * libsdk subdirectory, a failed listing, or no subdirectories.
	 */
	private static String[] parsePreConfigFromSDKPath(String sdk) {
		if (sdk == null) {
			return null;
		}
		
		File verF = new File(sdk);
		if (!verF.exists()) {
			return null;
		}
		
		if (!verF.isDirectory()) {
			return null;
		}
		
		File[] lib = verF.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory() && pathname.getName().equals("libsdk")) {
					return true;
				}
				return false;
			}
		});
		
		// listFiles returns null when the directory cannot be read.
		if (lib == null) {
			return null;
		}
		
		if (lib.length == 0) {
			return null;
		}
		
		// A directory holds at most one entry named "libsdk", so the first match is the only one.
		File[] conList = lib[0].listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}
				return false;
			}
		});
		
		if (conList == null ) {
			return null;
		}
		
		if (conList.length == 0) {
			return null;
		}
		
		// The array is sized to the filtered listing, so every slot is filled.
		String[] preStr = new String[conList.length];
		int index = 0;
		for (File file : conList) {
			preStr[index++] = file.getName();
		}
		
		return preStr;		
	}
}
