package com.lanmeren.ac;

import com.lanmeren.ac.util.I18nUtils;

/**
 * Error codes and messages. Codes starting with "W" are warnings, the others
 * are errors.
 */
public enum ErrorCodes {

	/* 00x authentication error */
	EAC00001("authentication error"),
	/**
	 * Several codes share one message text, so callers tell them apart by name(), which both
	 * message getters show in brackets.
	 */
	EAC00009("authentication error"),
	EAC01001("authentication error"),

	EAC00002("this account is not exist"),
	EAC00003("this account is only for execution"),
	EAC00004("this account is disabled"),

	EAC00005("credentials expired"),
	EAC01005("credentials expired"),
	EAC20005("credentials failed and expired"),
	EAC21005("credentials failed and expired"),

	EAC00006("invalid authentication token"),
	EAC00007("this account is locked"),
	EAC01007("this account is locked"),
	EAC00008("too many invalid credentials"),
	EAC01008("too many invalid credentials"),

	EAC00011("account did not access over given period"),
	EAC00211("account did not access over given period"),

	EAC00010("reset credentials required."),

	/* 01x authentication repository error */
	EAC10001("repository error"),
	EAC10002("failed to update credentials to repository"),
	EAC10003("remove expired credentials failed"),

	/* 02x remote authentication error */
	EAC20001("user credentials is not exist"),
	EAC20002("invalid credentials"),
	EAC21001("ldap authentication error"),
	EAC21002("ldap invalid credentials"),
	EAC22001("windows ad authentication error"),
	EAC22002("ldap invalid credentials"),

	/* 03x jwt token error */
	EAC30001("general jwt error"),
	EAC30003("invalid reset token"),
	EAC31001("jwt implementation error"),
	EAC31002("jwe implementation error"),
	EAC31003("jws implementation error"),
	EAC31004("jwk implementation error"),

	EAC33001("key spec error"),

	EAC36001("resource is not exist"),

	/* 06x constraint violation, bad credentials or records */
	EAC60001("invalid credentials"),
	EAC60002("validation failed"),
	EAC60003("invalid credentials"),
	EAC60004("invalid credentials"),

	/* 62x password policy error */
	EAC62000("duplicate password"),
	EAC62001("password is too short"),
	EAC62002("password must contain as least one alphabetic upper case ascii character"),
	EAC62003("password must contain as least one alphabetic lower case ascii character"),
	EAC62004("password must contain as least one numeric ascii character"),
	EAC62005("password must contain as least one none alphanumeric ascii character"),
	EAC62006("password must contain as least one missing displayable ascii character"),
	EAC62007("password is too simple"),
	EAC62008("password cannot be the same as user id"),
	EAC62009("password cannot change until given days"),
	EAC62010("password is too long"),

	/* unknown errors */
	EAC99999("unknown error"),

	/**
	 * 11x java internal warning, <br>
	 * <code>javax.crypto</code> algorithm warning, please update it!
	 */
	WAC11001("javax.crypto warning", false),

	/**
	 * 11x java internal warning, <br>
	 * unsupported charset warning, please update it!
	 */
	WAC11002("unsupported charset warning", false),

	/**
	 * 20x warning, destroying an object failed.
	 */
	WAC20001("destroy failed warning", false),

	/* 63x remote authentication update error */
	EAC63001("cannot update ldap user credentials"),
	
	/* 63x remote authentication update warning */
	WAC63001("cannot update ldap user credentials warning", false),
	WAC63002("remove old credetials failed warning", false),

	/* ww999 unknown warnings */
	WAC69999("unknown credentials warning", false),

	/* 101 update access details warnings */
	WAC10002("suppress update access details error", false),

	/* 901 clean up resources warnings */
	WAC90101("cleanup failed", false),

	/* 005 credentials expired */
	WAC00005("password expired", false),
	WAC01005("password expired", false);

	private final String message;
	private final boolean error;

	/**
	 * Codes given only a message are errors; warnings pass false explicitly.
	 */
	private ErrorCodes(String message) {
		this(message, true);
	}

	private ErrorCodes(String message, final boolean error) {
		this.message = message;
		this.error = error;
	}

	/**
	 * The constant name is also the resource key, so renaming a constant needs a matching resource
	 * entry. The stored message is not used here.
	 */
	public String getLocalizedMessage() {
		return "[" + name() + "] " + I18nUtils.getResourceValue(name());
	}

	/**
	 * Uses the built-in English text, e.g. EAC62001 gives "[EAC62001] password is too short".
	 */
	public String getMessage() {
		return "[" + name() + "] " + message;
	}

	/**
	 * This comes from the constructor flag, not from the W prefix, so new constants must keep both
	 * in step.
	 */
	public boolean isWarning() {
		return !error;
	}
}
