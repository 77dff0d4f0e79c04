package com.samsung.artik.ide.core.utils;

import java.net.URL;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Resolves IDE, SDK and toolchain locations. The install path and launch mode are cached in static
 * fields.
 */
public class IDEUtils {

	private static final String BUNDLE_INFO_PROPERTY = "org.eclipse.equinox.simpleconfigurator.configUrl";
	
	private static IPath installPath;
	private static Boolean isPDELaunch = null;
	
	/**
	 * Returns the installation directory of the ARTIK IDE.  
	 */
	public static IPath getIDEInstallPath() {
		if (installPath == null) {
			// Computed on first call and cached after that.
			installPath = new Path(Platform.getInstallLocation().getURL().getFile());
		}
		return installPath;
	}

	/**
	 * Returns the install path of IDE SDKs
	 */
	public static IPath getSDKsInstallPath() {
		// In a development launch, a fixed layout directory is used instead of the install
		// location.
		if (isPDELaunch()) {
			// FIXME: this is a development hack
			if (Platform.getOS().equals(Platform.OS_WIN32)) {
				return new Path("C:\\Users\\devuser\\Documents\\dev\\artik_ide\\layout\\SDK");
			}
			else {
				return new Path("/home/devuser/dev/artik-ide/layout/SDK");
			}
		}
		else {
			// SDKs live two levels above the install location: an install location of /x/y/z/
			// gives /x/SDK.
			return getIDEInstallPath().removeLastSegments(2).append("SDK");
		}
	}

	/**
	 * Returns the directory containing ARTIK IDE toolchains
	 */
	public static IPath getToolchainsInstallPath() {
		if (isPDELaunch()) {
			// FIXME: this is a development hack
			if (Platform.getOS().equals(Platform.OS_WIN32)) {
				return new Path("C:\\Users\\devuser\\Documents\\dev\\artik_ide\\layout\\toolchains");
			}
			else {
				return new Path("/home/devuser/dev/artik-ide/layout/toolchains");
			}
		}
		else {
			// Same layout rule as the SDKs: /x/y/z/ gives /x/toolchains.
			return getIDEInstallPath().removeLastSegments(2).append("toolchains");
		}
	}
	
	
	/**
	 * Returns true if the IDE is running in the development workspace (i.e. launched from the IDE)
	 */
	public static boolean isPDELaunch() {
		// Computed once from the configurator's config URL property. It is true only when that
		// property names org.eclipse.pde.core.
		if (isPDELaunch == null) {
			String property = System.getProperty(IDEUtils.BUNDLE_INFO_PROPERTY);
			isPDELaunch = (property != null && property.contains("org.eclipse.pde.core"));
		}
		return isPDELaunch;
	}
	
	/**
	 * Get the origin directory for a running artik bundle.  This is only useful while launching
	 * the IDE from Eclipse.
	 */
	public static IPath getPluginSourceDirectory(Bundle bundle) throws Exception {
		if (!isPDELaunch()) {
			throw new Exception("This is only meant to be used while launching the IDE from Eclipse.");
		}
		URL url = bundle.getEntry("/").toURI().toURL();
		String urlStr = url.toString();
		// Finds the first '/' after "//", which splits the URL into its bundle root and the path
		// inside the bundle.
		int idx = urlStr.indexOf("/", urlStr.indexOf("//") + 2);
		if (idx > 0) {
			// Start of path
			url = FileLocator.toFileURL(new URL(urlStr.substring(0, idx)));
			url = new URL(url, urlStr.substring(idx + 1));
			return URIUtil.toPath(url.toURI());
		}
		else {
			throw new Exception("Failed to resolve bundle entry URI " + url);
		}
	}
}
