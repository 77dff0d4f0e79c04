/* Stand-in for CDT: variables contributed to a configuration; saved with the project description. */
package org.eclipse.cdt.core.envvar;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface IContributedEnvironment {
	IEnvironmentVariable addVariable(IEnvironmentVariable var, ICConfigurationDescription des);

	IEnvironmentVariable getVariable(String name, ICConfigurationDescription des);
}
