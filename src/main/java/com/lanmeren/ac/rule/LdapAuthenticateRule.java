/*
 * Decides whether a user goes through LDAP authentication: the config must enable it, and users of
 * type "R", as judged by PowerUserRule, are excluded.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.AuthenticatorModes;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.UserDto;

public class LdapAuthenticateRule implements Rule {

	public boolean isValid(AuthenticationConfigDto config, UserDto user, AuthenticatorModes modes) {
		if (!config.isLdapAuthentication()) {
			return false;
		}

		PowerUserRule rule = new PowerUserRule();

		if (rule.isValid(user)) {
			return false;
		}

		// In EXECUTION mode any non-local account qualifies; in other modes the account must also
		// not be limited to execution.
		switch (modes) {
		case EXECUTION:
			if (!user.isLocalAccount()) {
				return true;
			}
			break;
		default:
			if (!user.isLocalAccount() && !user.isOnlyForExecution()) {
				return true;
			}
			break;
		}
		
		return false;
	}

	@Override
	public RuleTypes getType() {
		return RuleTypes.GENERAL;
	}
}
