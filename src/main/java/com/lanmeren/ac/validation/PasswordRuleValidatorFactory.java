/*
 * Chooses the validator by AUTHC_VERSION: below 2 gives the V1 rules, while 2 or any higher value
 * gives V2.
 */
package com.lanmeren.ac.validation;

import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.dto.AuthenticationConfigDto;

public final class PasswordRuleValidatorFactory {	
	
	public static PasswordRuleValidator createValidator(final AuthenticationConfigDto config){
		int version = config.getConfigSettings(ConfigSettings.AUTHC_VERSION);
		if (version < 2) {
			return new PasswordRuleV1Validator(config);
		}
		return new PasswordRuleV2Validator(config);
	}
}
