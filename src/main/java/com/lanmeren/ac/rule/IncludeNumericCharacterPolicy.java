/*
 * Passes a secret holding at least one digit '0' to '9', failing with EAC62004; an empty secret
 * fails.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

public class IncludeNumericCharacterPolicy extends PasswordPolicy {

	@Override
	public boolean isValid(char[] secret) {
		for(char ch:secret) {
			if (ch >= '0' && ch <= '9') {
				return true;
			}
		}

		return false;
	}

	@Override
	public ErrorCodes getDefinedErrorCodes() {
		return ErrorCodes.EAC62004;
	}
	
}
