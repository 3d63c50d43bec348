package com.lanmeren.ac.util;

import java.util.ResourceBundle;

public final class I18nUtils {
	private static final String BUNDLE = "com.lanmeren.ac.messages";

	private I18nUtils() {
	}

	/**
	 * The text of the key, an ErrorCodes name, in the default locale's bundle.
	 */
	public static String getResourceValue(String key) {
		return ResourceBundle.getBundle(BUNDLE).getString(key);
	}
}
