/* Stand-in for CDT: a tool-chain or tool with options. */
package org.eclipse.cdt.managedbuilder.core;

public interface IHoldsOptions extends IBuildObject {
	IOption[] getOptions();

	IOption getOptionById(String id);

	/** The first option whose id or superClass id is the given id. */
	IOption getOptionBySuperClassId(String id);
}
