/* Stand-in for CDT: a build environment variable with name and value. */
package org.eclipse.cdt.core.envvar;

public class EnvironmentVariable implements IEnvironmentVariable {
	private final String name, value;

	public EnvironmentVariable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}
}
