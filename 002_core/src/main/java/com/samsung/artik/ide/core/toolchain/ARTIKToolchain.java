package com.samsung.artik.ide.core.toolchain;

import com.google.gson.Gson;

import java.io.FileReader;

import org.eclipse.core.runtime.IPath;

/**
 * Implementation of {@link IToolchain} for regular
 * toolchains
 */
public class ARTIKToolchain implements IToolchain {

	/**
	 * Private, so instances come only from a parsed manifest. Gson can still use this constructor
	 * reflectively when deserializing.
	 */
	private ARTIKToolchain() { }
	
	private IPath path;
	@Override public IPath getPath() { return path; }

	private String id;
	@Override public String getID() { return id; }

	private String label;
	@Override public String getLabel() { return label; }

	private String version;
	@Override public String getVersion() { return version; }

	private String toolPrefix;
	@Override public String getToolPrefix() { return toolPrefix; }

	/**
	 * Gets a Toolchain handle for the Toolchain root directory given.  Throws an Exception
	 * if the manifest is missing or can't be parsed.
	 */
	public static IToolchain fromToolchainRootDirectory(IPath dir) throws Exception {
		// The manifest must be at <root>/.metadata/toolchain.manifest. Each missing level gets its
		// own message.
		IPath metadataPath = dir.append(".metadata");
		if (metadataPath.toFile().exists() && metadataPath.toFile().isDirectory()) {
			IPath manifestPath = metadataPath.append("toolchain.manifest");
			if (manifestPath.toFile().exists() && manifestPath.toFile().isFile()) {
				try {
					return fromManifest(manifestPath);
				}
				catch (Exception e) {
					// Any parse failure is rethrown with the manifest path. Only the message is
					// kept, not the cause.
					throw new Exception("Error parsing " + manifestPath.toOSString() + ": " + e.getMessage());
				}
			}
			else {
				throw new Exception("No toolchain.manifest file found at " + manifestPath.toOSString());	
			}
		}
		else {
			throw new Exception("No .metadata directory found in " + dir.toOSString());
		}
	}

	private static IToolchain fromManifest(IPath toolchainManifest) throws Exception {
		FileReader reader = null;
		try {
			reader = new FileReader(toolchainManifest.toFile());
			Gson gson = new Gson();
			
			// read manifest and populate Toolchain object
			ARTIKToolchain tc = gson.fromJson(reader, ARTIKToolchain.class);
			{ // set the toolchain root directory and ID
				// Drops "toolchain.manifest" and ".metadata", so /tc/.metadata/toolchain.manifest
				// gives /tc.
				tc.path = toolchainManifest.removeLastSegments(2); 
				// A field absent from the manifest is null and becomes the text "null" in the ID.
				tc.id = tc.toolPrefix + tc.version;
			}
			
			return tc;
		}
		finally {
			if (reader != null) {
				reader.close();
			}
		}
	}
}
