package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

/* Secrets must be less than or equal to maximum length value ) */
public class MaximumLengthPolicy extends PasswordPolicy {
	private final int maximum;
	
	public MaximumLengthPolicy(final int maximum) {
		// Negative values become 0, which turns the check off.
		this.maximum = maximum < 0 ? 0 : maximum;
	}

	@Override
	public boolean isValid(char[] secret) {
		//If maximum is zero, no policy is set.
		if (maximum == 0) {
			return true;
		}
		
		// With a limit set, null and empty secrets fail.
		if (null != secret && secret.length > 0 && secret.length <= maximum) {
			return true;
		}
		
		return false;
	}

	@Override
	public ErrorCodes getDefinedErrorCodes() {
		return ErrorCodes.EAC62010;
	}

}
