/* Stand-in for CDT: CCorePlugin, only its build environment manager (variables contributed per configuration). */
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.envvar.EnvironmentVariable;
import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;

public class CCorePlugin {
	/**
	 * Made when the class loads, whereas CDT's getDefault returns the plug-in instance set when
	 * its bundle starts.
	 */
	private static final CCorePlugin DEFAULT = new CCorePlugin();

	private final IContributedEnvironment contributed = new IContributedEnvironment() {
		@Override
		public IEnvironmentVariable addVariable(IEnvironmentVariable var, ICConfigurationDescription des) {
			((Configuration) des).environment.put(var.getName(), var.getValue());
			return var;
		}

		@Override
		public IEnvironmentVariable getVariable(String name, ICConfigurationDescription des) {
			String value = ((Configuration) des).environment.get(name);
			return value == null ? null : new EnvironmentVariable(name, value);
		}
	};

	public static CCorePlugin getDefault() {
		return DEFAULT;
	}

	public IEnvironmentVariableManager getBuildEnvironmentManager() {
		return () -> contributed;
	}
}
