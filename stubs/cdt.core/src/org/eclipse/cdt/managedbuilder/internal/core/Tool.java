/* Stand-in for CDT: a project's tool, made from its buildDefinitions element (command, commandLineGenerator). */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class Tool extends HoldsOptions implements ITool {
	private final IBuildObject parent;
	private final IConfigurationElement definition;

	Tool(IBuildObject parent, IConfigurationElement definition) {
		super(definition.getAttribute("id"), definition.getAttribute("name"), definition.getAttribute("superClass"), definition);
		this.parent = parent;
		this.definition = definition;
	}

	@Override
	public IBuildObject getParent() {
		return parent;
	}

	/**
	 * Without a command attribute this stub gives null, unlike CDT's Tool, which takes its
	 * superClass's command or else an empty string.
	 */
	@Override
	public String getToolCommand() {
		return definition.getAttribute("command");
	}

	@Override
	public IManagedCommandLineGenerator getCommandLineGenerator() {
		if (definition.getAttribute("commandLineGenerator") != null) {
			try {
				return (IManagedCommandLineGenerator) definition.createExecutableExtension("commandLineGenerator");
			} catch (CoreException e) {
				Platform.getLog(Tool.class).log(e.getStatus());
			}
		}
		return new ManagedCommandLineGenerator();
	}
}
