package com.lanmeren.ac;

import com.lanmeren.ac.util.CommonUtils;

import javax.security.auth.DestroyFailedException;

public final class UsernamePasswordCredentials implements Credentials {

	/**
	 * generated serial UID...
	 */
	private static final long serialVersionUID = 3925621420270636501L;

	// the secret is kept as char[] so that it can be wiped on destroy
	private String username;
	private char[] secret;
	private boolean destroyed = false;

	/**
	 * @param username
	 *            the input username
	 * @param secret
	 *            the input password only, NOT included extra or additional info
	 */
	public UsernamePasswordCredentials(String username, char[] secret) {
		this.username = username;
		// The array is stored by reference, not copied, so the caller and this object share it.
		this.secret = secret;
	}

	/**
	 * Get the username from credentials
	 * 
	 * @return user name maintained in the credentials.
	 */
	public String getUsername() {
		return username == null ? "" : username;
	}

	/**
	 * Get secret from credentials
	 * 
	 * @return password maintained in the credentials
	 */
	public char[] getSecret() {
		// Returns the stored array itself; only a null secret yields a new empty array.
		return secret == null ? new char[0] : secret;
	}

	@Override
	public void destroy() throws DestroyFailedException {
		// The destroyed flag is set only after wipe returns without throwing.
		CommonUtils.wipe(secret);

		this.destroyed = true;
	}

	@Override
	public boolean isDestroyed() {
		return this.destroyed;
	}
}
