package com.samsung.artik.ide.tizenrt.build;

import com.samsung.artik.ide.core.sdk.ISDK;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A pre-build configuration of a TizenRT SDK: a folder of <sdk>/libsdk/ holding the headers and
 * libraries built for that configuration. The folder name is the id and the label, and the
 * folder's description.txt, if any, the description.
 */
public class PreBuildConfiguration {
	public static final String LIBSDK_DIR = "libsdk"; //$NON-NLS-1$

	public String id;
	public String label;
	public String description;

	private PreBuildConfiguration(File dir) {
		this.id = dir.getName();
		this.label = id;
		try {
			this.description = Files.readString(new File(dir, "description.txt").toPath()).trim(); //$NON-NLS-1$
		} catch (IOException e) {
			// no description
		}
	}

	/**
	 * The configurations of the SDK sorted by id; empty when it has no libsdk folder.
	 */
	public static Collection<PreBuildConfiguration> getConfigsForSDK(ISDK sdk) {
		List<PreBuildConfiguration> configs = new ArrayList<PreBuildConfiguration>();
		File[] dirs = sdk.getPath().append(LIBSDK_DIR).toFile().listFiles(File::isDirectory);
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				configs.add(new PreBuildConfiguration(dir));
			}
		}
		return configs;
	}
}
