/*
 * Stand-in for CDT: a configuration's tool-chain (the configuration's toolChain element, whose superClass is a
 * toolChain definition giving the options and tools).
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.runtime.IConfigurationElement;

public class ToolChain extends HoldsOptions implements IToolChain {
	private final IConfiguration parent;
	final List<Tool> tools = new ArrayList<>();

	ToolChain(IConfiguration parent, IConfigurationElement element, IConfigurationElement definition) {
		super(element.getAttribute("id"), definition.getAttribute("name"), definition.getAttribute("id"), definition);
		this.parent = parent;
		for (IConfigurationElement tool : definition.getChildren("tool")) {
			tools.add(new Tool(this, tool));
		}
	}

	@Override
	public IConfiguration getParent() {
		return parent;
	}

	@Override
	public ITool[] getTools() {
		return tools.toArray(new ITool[0]);
	}

	@Override
	public ITool[] getToolsBySuperClassId(String id) {
		return tools.stream().filter(tool -> tool.isKindOf(id)).toArray(ITool[]::new);
	}
}
