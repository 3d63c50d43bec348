/*
 * Requires a secret of at least the minimum length, failing with EAC62001.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

/* Secrets must be at least minimum length value) */
public class MinimumLengthPolicy extends PasswordPolicy {
	private final int minimum;
	
	public MinimumLengthPolicy(int minimum) {
		// Values below 1 become 1, so a null or empty secret always fails.
		this.minimum = minimum < 1 ? 1 : minimum;
	}

	@Override
	public boolean isValid(char[] secret) {
		if (null != secret && secret.length >= minimum) {
			return true;
		}
		
		return false;
	}

	@Override
	public ErrorCodes getDefinedErrorCodes() {
		return ErrorCodes.EAC62001;
	}
	
}
