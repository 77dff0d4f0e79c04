/* Stand-in for CDT: a configuration's description (same id and name as its managed-build configuration). */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {
	String getId();

	String getName();
}
