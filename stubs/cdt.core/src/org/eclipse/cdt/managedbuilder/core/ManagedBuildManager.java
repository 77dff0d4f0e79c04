/* Stand-in for CDT: ManagedBuildManager, only build info lookup, option setting and saving. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;

public class ManagedBuildManager {
	/** The build info of the resource's project, or null if it has none. */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		return ManagedProject.get(resource.getProject());
	}

	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, boolean value) {
		((Option) option).setValue(value);
		return option;
	}

	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String value) {
		((Option) option).setValue(value);
		return option;
	}

	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String[] value) {
		((Option) option).setValue(value);
		return option;
	}

	/** Writes the project's configurations (options, build steps, environment) into the project. */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		try {
			ManagedProject.get(project).save();
			return true;
		} catch (CoreException e) {
			Platform.getLog(ManagedBuildManager.class).log(e.getStatus());
			return false;
		}
	}
}
