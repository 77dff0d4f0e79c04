/* Stand-in for CDT: a simple (name, value) argument of a template process. */
package org.eclipse.cdt.core.templateengine.process;

public class ProcessArgument {
	private final String name, simpleValue;

	public ProcessArgument(String name, String simpleValue) {
		this.name = name;
		this.simpleValue = simpleValue;
	}

	public String getName() {
		return name;
	}

	public String getSimpleValue() {
		return simpleValue;
	}
}
