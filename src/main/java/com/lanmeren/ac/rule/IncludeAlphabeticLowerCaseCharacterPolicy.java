/*
 * Passes a secret holding at least one letter 'a' to 'z', failing with EAC62003; an empty secret
 * fails.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

public class IncludeAlphabeticLowerCaseCharacterPolicy extends PasswordPolicy {

	@Override
	public boolean isValid(char[] secret) {
		for(char ch:secret) {
			if (ch >= 'a' && ch <= 'z') {
				return true;
			}
		}

		return false;
	}

	@Override
	public ErrorCodes getDefinedErrorCodes() {
		return ErrorCodes.EAC62003;
	}
	
}
