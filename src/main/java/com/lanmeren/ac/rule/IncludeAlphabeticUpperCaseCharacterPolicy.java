/*
 * A password rule that passes when the secret holds at least one ASCII letter from A to Z. An
 * empty array fails. Otherwise it reports EAC62002.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

public class IncludeAlphabeticUpperCaseCharacterPolicy extends PasswordPolicy {

	@Override
	public boolean isValid(char[] secret) {
		for(char ch:secret) {
			if (ch >= 'A' && ch <= 'Z') {
				return true;
			}
		}

		return false;
	}

	@Override
	public ErrorCodes getDefinedErrorCodes() {
		return ErrorCodes.EAC62002;
	}
	
}
