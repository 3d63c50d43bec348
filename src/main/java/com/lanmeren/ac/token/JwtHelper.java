/*
 * Authenticates JWT credentials by validating the access token through AccessTokenUtils and, from
 * version 2 on, also the refresh token embedded in it against the credentials' salt.
 */
package com.lanmeren.ac.token;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.AuthenticatorHelper;
import com.lanmeren.ac.Credentials;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.JwtCredentials;
import com.lanmeren.ac.TrinityPrincipal;

import java.security.Principal;

public class JwtHelper implements AuthenticatorHelper {

	/**
	 * Set at construction; below 2 the refresh token is not checked, and the value is echoed in
	 * error messages.
	 */
	private long version;
	
	public JwtHelper(long version) {
		super();
		this.version = version;
	}

	@Override
	public Principal help(Credentials credentials) throws ACException {
		// The cast assumes JwtCredentials; any other Credentials type throws ClassCastException.
		JwtCredentials jc = ((JwtCredentials)credentials);
		TrinityPrincipal principal = null;
		try {
			principal = AccessTokenUtils.validateAccessToken(jc.getToken());
		} catch (ACException e) {
			throw new ACException(e, ErrorCodes.EAC00006, "invalid access token [version=" + version + "].");
		}
		// From version 2, validateRefreshToken returns false for a missing salt or refresh token,
		// which leads to EAC00006. An invalid refresh token instead propagates its own EAC30001
		// ACException unwrapped.
		if(version < 2) return principal;
		
		// Do double validation: access token and refresh token if version >= 2
		if(AccessTokenUtils.validateRefreshToken(jc.getSalt(), principal.getRefreshToken())) {
			return principal;
		} else {
			throw new ACException(ErrorCodes.EAC00006, "invalid token [version=" + version + "].");
		}

	}

}
