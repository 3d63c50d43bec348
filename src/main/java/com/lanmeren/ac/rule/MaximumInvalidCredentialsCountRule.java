/*
 * Fails once the invalid attempt count reaches the setting: with 3, counts 0 to 2 pass and 3
 * fails; zero or less disables the check.
 */
package com.lanmeren.ac.rule;

public class MaximumInvalidCredentialsCountRule extends AuthenticateRule {

	public MaximumInvalidCredentialsCountRule(int configurationValue) {
		super(configurationValue);
	}

	@Override
	public boolean isValid(long invalidCount) {
		if (configurationValue > 0) {
			if (invalidCount >= configurationValue) {
				return false;
			}				
		}
		
		return true;
	}

}
