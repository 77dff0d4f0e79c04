/* Stand-in for CDT: id, name and superClass id of a build model element; toString() is the name. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;

public class BuildObject implements IBuildObject {
	private final String id, name, superClassId;

	BuildObject(String id, String name, String superClassId) {
		this.id = id;
		this.name = name;
		this.superClassId = superClassId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	boolean isKindOf(String anId) {
		return anId.equals(id) || anId.equals(superClassId);
	}

	@Override
	public String toString() {
		return name;
	}
}
