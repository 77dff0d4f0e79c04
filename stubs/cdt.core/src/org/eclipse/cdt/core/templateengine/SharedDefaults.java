/* Stand-in for CDT: the template engine's shared default values (a map kept for the session). */
package org.eclipse.cdt.core.templateengine;

import java.util.HashMap;
import java.util.Map;

public class SharedDefaults {
	private static final SharedDefaults INSTANCE = new SharedDefaults();
	private final Map<String, String> sharedDefaults = new HashMap<>();

	public static SharedDefaults getInstance() {
		return INSTANCE;
	}

	public Map<String, String> getSharedDefaultsMap() {
		return sharedDefaults;
	}
}
