/* Stand-in for CDT: the configurations of a managed-build project. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject extends IBuildObject {
	IConfiguration[] getConfigurations();

	IConfiguration getConfiguration(String id);
}
