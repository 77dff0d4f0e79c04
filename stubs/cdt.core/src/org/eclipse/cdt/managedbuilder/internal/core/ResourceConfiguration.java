/* Stand-in for CDT: settings of one resource in a configuration (its tools use the configuration's tool-chain). */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

public class ResourceConfiguration extends BuildObject {
	private final IConfiguration parent;

	public ResourceConfiguration(IConfiguration parent, String id, String name) {
		super(id, name, null);
		this.parent = parent;
	}

	public IToolChain getBaseToolChain() {
		return parent.getToolChain();
	}
}
