/* Stand-in for CDT: an element of the managed build model. */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuildObject {
	String getId();

	String getName();
}
