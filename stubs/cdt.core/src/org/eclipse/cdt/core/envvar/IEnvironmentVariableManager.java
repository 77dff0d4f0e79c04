/* Stand-in for CDT: the build environment manager, only its contributed (per-configuration) environment. */
package org.eclipse.cdt.core.envvar;

public interface IEnvironmentVariableManager {
	IContributedEnvironment getContributedEnvironment();
}
