/*
 * Loads debug.properties from this class's package once, into a singleton created on first use,
 * and answers lookups by key.
 */
package com.samsung.artik.ide.tizenrt.debug;

import com.samsung.artik.ide.core.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The fixed TizenRT debug and flash settings of debug.properties (file names, ports).
 */
public class PropertiesUtil {
	private static PropertiesUtil instance;
	private Properties properties = new Properties();

	/**
	 * Synchronized so concurrent first calls create and load only one instance.
	 */
	public static synchronized PropertiesUtil getInstance() {
		if (instance == null) {
			instance = new PropertiesUtil();
		}
		return instance;
	}

	private PropertiesUtil() {
		try (InputStream in = PropertiesUtil.class.getResourceAsStream("debug.properties")) { //$NON-NLS-1$
			properties.load(in);
		} catch (IOException e) {
			// On a read error the properties stay empty, so every lookup returns null.
			Logger.logException(e);
		}
	}

	public String getProperty(String key) {
		// Null for a key that is not in the file.
		return properties.getProperty(key);
	}
}
