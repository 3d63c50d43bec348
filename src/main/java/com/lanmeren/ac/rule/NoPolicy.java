/*
 * One shared policy that passes every secret, used by PasswordPolicyTypes constants that have no
 * policy of their own; its error code is WAC69999.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

final class NoPolicy extends PasswordPolicy {
	private static final NoPolicy NO_POLICY = new NoPolicy();
	
	private NoPolicy() {
	}
	
	static NoPolicy newInstance() {
		return NO_POLICY;
	}
	
	@Override
	public boolean isValid(char[] secret) {
		return true;
	}

	@Override
	public ErrorCodes getDefinedErrorCodes() {
		return ErrorCodes.WAC69999;
	}
}
