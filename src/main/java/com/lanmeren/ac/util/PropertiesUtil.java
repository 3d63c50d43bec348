package com.lanmeren.ac.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PropertiesUtil {
	private static final String PROPERTIES = "trinity.properties";

	private PropertiesUtil() {
	}

	/**
	 * Reads the name from trinity.properties, found through the calling thread's class loader as
	 * the host that runs the task sets it.
	 * 
	 * @return the value, or null when the file or the name is missing
	 */
	public static String getProperty(String name) {
		Properties properties = new Properties();
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(PROPERTIES)) {
			if (null != in) {
				properties.load(in);
			}
		} catch (IOException e) {
			Log.getLogger().error(e);
		}
		return properties.getProperty(name);
	}
}
