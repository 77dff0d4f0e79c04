package com.samsung.artik.ide.tizenrt.build;

import com.samsung.artik.ide.build.IBuildConstants;
import com.samsung.artik.ide.tizenrt.debug.PropertiesUtil;
import com.samsung.artik.ide.tizenrt.utility.DefaultPreferences;
import com.samsung.artik.ide.tizenrt.wizard.CreateTizenRTProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;

/**
 * Build settings of a TizenRT project made from a pre-build configuration of its SDK. Paths for
 * the build settings are written through ${ARTIK_SDK_BASE} and ${ARTIK_TOOLCHAIN_BASE}.
 */
public class BuildUtil implements IBuildConstants {
	private static final String QUOTE = "\""; //$NON-NLS-1$
	private static final String LIB_PREFIX = "lib"; //$NON-NLS-1$
	private static final String LIB_SUFFIX = ".a"; //$NON-NLS-1$

	private static String configDir(PreBuildConfiguration preConfig) {
		return PreBuildConfiguration.LIBSDK_DIR + "/" + preConfig.id; //$NON-NLS-1$
	}

	public static String[] getCompilePathsInclude(PreBuildConfiguration preConfig) {
		return new String[] { QUOTE + SDK_BASE_MACRO_VARIABLE + "/" + configDir(preConfig) + "/include" + QUOTE }; //$NON-NLS-1$
	}

	/**
	 * The linker script of the project's pre-build configuration, named through its variable.
	 */
	public static String getLinkScriptFileMemory() {
		return QUOTE + SDK_BASE_MACRO_VARIABLE + "/" + PreBuildConfiguration.LIBSDK_DIR + "/" //$NON-NLS-1$
				+ CreateTizenRTProject.SDK_ARTIK_PRE_CONFIGURATION + "/flash.ld" + QUOTE; //$NON-NLS-1$
	}

	/**
	 * The library folders of the configuration, as build-setting paths when withVariable is true,
	 * else as folders of the file system under sdkPath.
	 */
	public static String[] getLinkLibrariesSearchPath(PreBuildConfiguration preConfig, IPath sdkPath, boolean withVariable) {
		String libs = configDir(preConfig) + "/libs"; //$NON-NLS-1$
		if (withVariable) {
			return new String[] { QUOTE + SDK_BASE_MACRO_VARIABLE + "/" + libs + QUOTE }; //$NON-NLS-1$
		}
		return new String[] { sdkPath.append(libs).toOSString() };
	}

	public static String getLinkOtherFlagArm(PreBuildConfiguration preConfig) {
		return "-Wl,--gc-sections"; //$NON-NLS-1$
	}

	/**
	 * The names to link of the lib<name>.a archives in libPath, sorted.
	 */
	public static Collection<String> getLibsName(IPath libPath) {
		List<String> names = new ArrayList<String>();
		String[] files = libPath.toFile().list();
		if (files != null) {
			Arrays.sort(files);
			for (String file : files) {
				if (file.startsWith(LIB_PREFIX) && file.endsWith(LIB_SUFFIX)) {
					names.add(file.substring(LIB_PREFIX.length(), file.length() - LIB_SUFFIX.length()));
				}
			}
		}
		return names;
	}

	/**
	 * Removes the head binary of the last build, so that a failed build leaves none to flash.
	 */
	public static void handlePreBuildSteps(IConfiguration config) {
		config.setPrebuildStep("rm -f " + getHeadBinName()); //$NON-NLS-1$
	}

	/**
	 * Makes the head binary that is flashed as the OS image from the linked ELF.
	 */
	public static void handlePostBuildSteps(IConfiguration config) {
		config.setPostbuildStep(QUOTE + TOOLCHAIN_BASE_MACRO_VARIABLE + "/bin/" + DefaultPreferences.TOOLCHAIN_PREFIX_VALUE //$NON-NLS-1$
				+ "objcopy" + QUOTE + " -O binary " + ProjName + " " + getHeadBinName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String getHeadBinName() {
		return PropertiesUtil.getInstance().getProperty("build.tinyara.head.name"); //$NON-NLS-1$
	}
}
