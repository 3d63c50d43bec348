package com.lanmeren.ac;

import com.lanmeren.ac.util.CommonUtils;

import javax.security.auth.DestroyFailedException;

/**
 * Credentials holding an access token. Above version 1 the salt saved at login is set before the
 * token is checked.
 */
public final class JwtCredentials implements Credentials {

	private static final long serialVersionUID = 6137722873018431164L;

	private String token;
	private byte[] salt;
	private boolean destroyed = false;

	/**
	 * @param token
	 *            the access token
	 */
	public JwtCredentials(String token) {
		this.token = token;
	}

	/**
	 * @return the access token, or an empty string once destroyed
	 */
	public String getToken() {
		return token == null ? "" : token;
	}

	public byte[] getSalt() {
		return salt;
	}

	public void setSalt(byte[] salt) {
		this.salt = salt;
	}

	@Override
	public void destroy() throws DestroyFailedException {
		CommonUtils.wipe(salt);
		this.token = null;
		this.destroyed = true;
	}

	@Override
	public boolean isDestroyed() {
		return this.destroyed;
	}
}
