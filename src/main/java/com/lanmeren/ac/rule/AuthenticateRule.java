/*
 * Base for authentication rules that keep one integer setting fixed at construction; each subclass
 * checks its long argument against it, and getType reports AUTHENTICATION.
 */
package com.lanmeren.ac.rule;

public abstract class AuthenticateRule implements Rule {
	protected int configurationValue;
	
	public AuthenticateRule(int configurationValue) {
		this.configurationValue = configurationValue;
	}
	
	public int getConfigurationValue() {
		return configurationValue;
	}

	@Override
	public RuleTypes getType() {
		return RuleTypes.AUTHENTICATION;
	}

	public abstract boolean isValid(long time);
}
