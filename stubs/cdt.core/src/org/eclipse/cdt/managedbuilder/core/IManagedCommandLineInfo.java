/* Stand-in for CDT: a generated command line. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedCommandLineInfo {
	String getCommandLine();

	String getCommandName();
}
