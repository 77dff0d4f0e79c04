package com.samsung.artik.ide.core.toolchain;

import com.samsung.artik.ide.core.sdk.ISDK;
import com.samsung.artik.ide.core.utils.FileUtils;
import com.samsung.artik.ide.core.utils.IDEUtils;
import com.samsung.artik.ide.core.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Path;

/**
 * Singleton service for locating installed Toolchains.
 * 
 */
public class ToolchainManager {
	
	// singleton pattern
	private static ToolchainManager instance = null;
	/**
	 * Created lazily on first call, and construction runs a full scan of the toolchains directory.
	 */
	public static synchronized ToolchainManager INSTANCE() {
		if (instance == null) {
			instance = new ToolchainManager();
		}
		return instance;
	}
	
	private ToolchainManager() {
		refresh();
	}
	

	// the installed Toolchains
	private Collection<IToolchain> toolchains = new ArrayList<IToolchain>();
	

	/**
	 * Get all installed toolchains
	 */
	public Collection<IToolchain> getToolchains() {
		synchronized (toolchains) {
			return new ArrayList<IToolchain>(toolchains);
		}
	}
	
	/**
	 * Gets the subset of toolchains compatible with the SDK given
	 */
	public Collection<IToolchain> getToolchainsForSDK(ISDK sdk) {
		List<IToolchain> matches = new ArrayList<IToolchain>();
		
		// return the matching toolchains by searching for toolchain ids
		// where the first part matches the one specified by the SDK
		synchronized (toolchains) {
			// Prefix match: the SDK ID "x-" matches every toolchain whose toolPrefix+version
			// starts with "x-". A null SDK ID throws.
			String supportedToolchainID = sdk.getSupportedToolchainID();
			for (IToolchain toolchain : toolchains) {
				if (toolchain.getID().startsWith(supportedToolchainID)) { 
					matches.add(toolchain);
				}
			}
			
			return matches;
		}
	}
	
	/**
	 * Get toolchain from its ID 
	 */
	public IToolchain getToolchainByID(String id) {
		synchronized (toolchains) {
			for (IToolchain t : toolchains) {
				if (t.getID().equals(id)) {
					return t;
				}
			}
			
			// Returns null, not an exception, when no toolchain has that ID.
			return null;
		}
	}


	/**
	 * Reinitializes the list of Toolchains by searching 
	 * for their toolchain.manifest files under the installation 
	 * directory.
	 */
	public void refresh() {
		synchronized (toolchains) {
		
			// Clearing first means a failed scan leaves an empty list rather than stale entries.
			toolchains.clear();
			
			try {
				// skipSubTree=true: once a manifest is found, the rest of that directory is not
				// searched.
				for (File f : FileUtils.findFiles(IDEUtils.getToolchainsInstallPath(), "toolchain.manifest", true)) {
					try {
						// The manifest sits in <root>/.metadata/, so dropping two segments gives
						// the root that fromToolchainRootDirectory expects.
						toolchains.add(ARTIKToolchain.fromToolchainRootDirectory(
								new Path(f.getAbsolutePath()).removeLastSegments(2)));
					}
					catch (Exception e) {
						// A bad manifest is logged and skipped, and the scan continues.
						Logger.logException(e);
					}
				}
			}
			catch (Exception e) {
				// Toolchains added before this failure stay in the list.
				Logger.logError("An exception occurred while trying to locate installed toolchains: " 
						+ e.getLocalizedMessage());
			}
		}
	}
}
