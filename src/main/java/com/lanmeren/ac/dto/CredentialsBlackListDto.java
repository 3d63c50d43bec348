package com.lanmeren.ac.dto;

/**
 * One blacklisted secret with its SHA-256 hash.
 */
public class CredentialsBlackListDto {

	private String secret;
	private String hash;
	private long updatets;
	private String description;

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
	 * @return the hash
	 */
	public String getHash() {
		return hash;
	}

	/**
	 * @param hash
	 *            the hash to set
	 */
	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * @return the updatets
	 */
	public long getUpdatets() {
		return updatets;
	}

	/**
	 * @param updatets
	 *            the updatets to set
	 */
	public void setUpdatets(long updatets) {
		this.updatets = updatets;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
}
