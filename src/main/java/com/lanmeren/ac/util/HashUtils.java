package com.lanmeren.ac.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {

	private HashUtils() {
	}

	/**
	 * The hex SHA-256 of the secret's UTF-8 bytes, the form in which blacklisted secrets are
	 * stored and looked up.
	 */
	public static String sha256(char[] secret) {
		byte[] bytes = CommonUtils.toBytes(secret);
		try {
			return CommonUtils.bytesToHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			// every Java platform must support SHA-256
			throw new IllegalStateException(e);
		} finally {
			CommonUtils.wipe(bytes);
		}
	}
}
