package com.samsung.artik.ide.core.toolchain;

import org.eclipse.core.runtime.IPath;

/**
 * Interface for all toolchains
 */
public interface IToolchain {
	
	/**
	 * The absolute path of the toolchain's directory on disk
	 */
	IPath getPath();
	
	/**
	 * The identifier of the toolchain (toolPrefix+version)
	 */
	String getID();
	
	/**
	 * The human readable label of this toolchain
	 */
	String getLabel();
	
	/**
	 * The version of the toolchain
	 */
	String getVersion();
	
	/**
	 * The tool prefix of binaries associated with the toolchain
	 * (e.g. arm-linux-androideabi-)
	 */
	String getToolPrefix();
	

}
