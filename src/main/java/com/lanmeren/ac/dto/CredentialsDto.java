package com.lanmeren.ac.dto;

import java.sql.Timestamp;

/**
 * A user's stored secret and the time it was set, in epoch milliseconds.
 */
public class CredentialsDto {

	private String userid;
	private String secret;
	private long updateTimestamp;

	/**
	 * @return the userid
	 */
	public String getUserid() {
		return userid;
	}

	/**
	 * @param userid
	 *            the userid to set
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * @return the secret
	 */
	public String getSecret() {
		return secret;
	}

	/**
	 * @param secret
	 *            the secret to set
	 */
	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * @return the updateTimestamp
	 */
	public long getUpdateTimestamp() {
		return updateTimestamp;
	}

	/**
	 * @param updateTimestamp
	 *            the updateTimestamp to set
	 */
	public void setUpdateTimestamp(long updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss" with an optional fraction in the JVM's time zone, the form of
	 * SqlStmtGenerator.millisToString and of Timestamp.toString(), keeping the milliseconds.
	 * 
	 * @param value
	 *            the time as text
	 * @return epoch milliseconds, or 0 for null or unreadable text
	 */
	public static long stringToMillis(String value) {
		if (null == value) {
			return 0L;
		}
		try {
			return Timestamp.valueOf(value.trim()).getTime();
		} catch (IllegalArgumentException e) {
			return 0L;
		}
	}
}
