package com.samsung.artik.ide.tizenrt.build;

import com.samsung.artik.ide.core.sdk.ISDK;
import com.samsung.artik.ide.tizenrt.utility.PersistentPreferences;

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
		String[] ids = PersistentPreferences.getPreConfigList(sdk.getPath().toOSString());
		if (ids != null) {
			Arrays.sort(ids);
			for (String id : ids) {
				configs.add(new PreBuildConfiguration(sdk.getPath().append(LIBSDK_DIR).append(id).toFile()));
			}
		}
		return configs;
	}
}
