/* Stand-in for CDT: a configuration's tool-chain. */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain extends IHoldsOptions {
	IConfiguration getParent();

	ITool[] getTools();

	/** The tools whose id or superClass id is the given id. */
	ITool[] getToolsBySuperClassId(String id);
}
