/*
 * Holds the authenticated identity of a user as a serializable Principal together with session
 * state: access and refresh tokens, role and login flags, access timestamps, credential warning
 * flags and a collected non-fatal error. The name is fixed at construction, and everything else is
 * changed through plain setters with no checks, so callers fill the object in after
 * authentication. Errors that did not stop the login are chained onto one ACException through
 * addSuppressedError. The token getters turn unset tokens into empty strings.
 */
package com.lanmeren.ac;

import java.io.Serializable;
import java.security.Principal;

public class TrinityPrincipal implements Principal, Serializable {

	/**
	 * generated serial UID...
	 */
	private static final long serialVersionUID = -944825401148955203L;

	/**
	 * Final, and the only value Principal itself requires; it stays null if the constructor is
	 * given null.
	 */
	private final String name;

	// jwt encoded token
	private String refreshToken;
	private String accessToken;
	private boolean powerUser;
	private boolean ldapLogin;

	private boolean roleAdministrator;

	/**
	 * Boxed Long so that null can mean no time recorded yet, so callers must check for null before
	 * unboxing; the same holds for the last access time below.
	 */
	private Long accessTimeInMillis;

	private Long lastAccessTimeInMillis;

	/**
	 * Holds the first non-fatal error; later ones are attached to it as suppressed exceptions
	 * instead of replacing it.
	 */
	private ACException suppressedError;

	private boolean resetCredential;

	private boolean credentialsExpirationWarning;

	private boolean credentialsExpiredWarning;

	public TrinityPrincipal(String name) {
		this(name, null);
	}

	public TrinityPrincipal(String name, ACException suppressedError) {
		super();
		this.name = name;
		this.suppressedError = suppressedError;
	}

	public String getName() {
		return name;
	}

	public boolean hasSuppressedError() {
		return null != suppressedError;
	}

	public ACException getSuppressedError() {
		return suppressedError;
	}

	/**
	 * With no error held, the argument becomes the held error, and a null argument keeps it null;
	 * otherwise a non-null argument is added through addSuppressed, so the first error stays the
	 * root. Example: adding A and then B returns A, with B in A.getSuppressed(). The result is
	 * always the held error, not the argument.
	 */
	public ACException addSuppressedError(ACException stack) {
		if (null == suppressedError) {
			// set and return it
			suppressedError = stack;
		} else if (null != stack) {
			// add suppressed and return original stack
			suppressedError.addSuppressed(stack);
		}

		// return original stack
		return suppressedError;
	}

	public boolean isPowerUser() {
		return powerUser;
	}

	public void setPowerUser(boolean powerUser) {
		this.powerUser = powerUser;
	}

	public boolean isRoleAdministrator() {
		return roleAdministrator;
	}

	public void setRoleAdministrator(boolean roleAdministrator) {
		this.roleAdministrator = roleAdministrator;
	}

	public boolean isLdapLogin() {
		return ldapLogin;
	}

	public void setLdapLogin(boolean ldapLogin) {
		this.ldapLogin = ldapLogin;
	}

	/**
	 * Gives an empty string instead of null, so callers can send the token on without a null
	 * check; getAccessToken works the same way.
	 */
	public String getRefreshToken() {
		return null == refreshToken ? "" : refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getAccessToken() {
		return null == accessToken ? "" : accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public Long getAccessTimeInMillis() {
		return accessTimeInMillis;
	}

	public void setAccessTimeInMillis(Long accessTimeInMillis) {
		this.accessTimeInMillis = accessTimeInMillis;
	}

	public Long getLastAccessTimeInMillis() {
		return lastAccessTimeInMillis;
	}

	public void setLastAccessTimeInMillis(Long lastAccessTimeInMillis) {
		this.lastAccessTimeInMillis = lastAccessTimeInMillis;
	}

	public void setCredentialsExpirationWarning(boolean credentialsExpirationWarning) {
		this.credentialsExpirationWarning = credentialsExpirationWarning;
	}

	public boolean isCredentialsExpirationWarning() {
		return credentialsExpirationWarning;
	}

	public boolean isResetCredential() {
		return resetCredential;
	}

	public void setResetCredential(boolean resetCredential) {
		this.resetCredential = resetCredential;
	}

	public boolean isCredentialsExpiredWarning() {
		return credentialsExpiredWarning;
	}

	public void setCredentialsExpiredWarning(boolean credentialsExpiredWarning) {
		this.credentialsExpiredWarning = credentialsExpiredWarning;
	}
}
