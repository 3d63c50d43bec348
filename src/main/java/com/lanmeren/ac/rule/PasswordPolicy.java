/*
 * Base for secret checks: each subclass tests a character array and names the error code to
 * report, and getType returns SECRETPOLICY.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

public abstract class PasswordPolicy implements Rule {
	
	/**
	 * A non-null helper replaces this policy's own check.
	 */
	public boolean isValid(final char[] secret, final PasswordPolicy helper) {
		if (null != helper) {
			return helper.isValid(secret);
		}
		
		return isValid(secret);
	}

	public abstract boolean isValid(char[] secret);
	
	public abstract ErrorCodes getDefinedErrorCodes();

	@Override
	public RuleTypes getType() {
		return RuleTypes.SECRETPOLICY;
	}

}
