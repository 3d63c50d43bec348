/*
 * Rejects a secret identical to the stored userid, character for character, failing with EAC62008.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

import java.util.Arrays;

/* Secrets such as passwords must not be the same as the userid. */
public class NoUseridPolicy extends PasswordPolicy {
	private char[] userid;
	
	
	public NoUseridPolicy() {
		this(new char[0]);
	}
	
	public NoUseridPolicy(char[] userid) {
		// A null userid becomes empty; with an empty userid an empty secret fails while a null
		// secret passes.
		this.userid = (userid == null) ? new char[0] : userid;
	}
	
	/**
	 * A null argument keeps the current userid.
	 */
	public void setUserid(String userid) {
		if (null != userid) {
			this.userid = userid.toCharArray();
		}
	}

	@Override
	public boolean isValid(char[] secret) {
		return !Arrays.equals(userid, secret);
	}

	@Override
	public ErrorCodes getDefinedErrorCodes() {
		return ErrorCodes.EAC62008;
	}
	
}
