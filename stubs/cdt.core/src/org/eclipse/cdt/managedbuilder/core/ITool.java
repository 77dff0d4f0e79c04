/* Stand-in for CDT: a tool of a tool-chain. */
package org.eclipse.cdt.managedbuilder.core;

public interface ITool extends IHoldsOptions {
	IBuildObject getParent();

	String getToolCommand();

	IManagedCommandLineGenerator getCommandLineGenerator();
}
