package com.lanmeren.ac.util;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.AuthenticationRules;
import com.lanmeren.ac.AuthenticatorModes;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.rule.AuthenticateRule;
import com.lanmeren.ac.rule.LdapAuthenticateRule;
import com.lanmeren.ac.rule.PowerUserRule;

import java.util.Map;

public final class NoAccessDaysRuleUtils {

	private NoAccessDaysRuleUtils() {
	}

	public static boolean isNoAccessExpireRuleEnabled(AuthenticationConfigDto config) {
		return config.getConfigSettings(ConfigSettings.AUTHC_NOACCESS_EXPIRE_DAYS) > 0;
	}

	/**
	 * Throws EAC00211 for an LDAP account and EAC00011 for any other when the user's last access,
	 * or for a user who never accessed the last update of the user record, lies beyond the rule's
	 * days. Power users are never expired; without a rule or a time nothing is checked.
	 */
	public static void validateNoAccessExpireRule(AuthenticationConfigDto config, PowerUserRule powerUserRule,
			LdapAuthenticateRule ldapRule, Map<AuthenticationRules, AuthenticateRule> rules, UserDto user,
			AccessDetailsDto accessDetails) throws ACException {
		if (powerUserRule.isValid(user)) {
			return;
		}
		boolean ldap = ldapRule.isValid(config, user, AuthenticatorModes.EXECUTION);
		AuthenticateRule rule = rules.get(ldap ? AuthenticationRules.ENABLE_LDAP_NO_ACCESS_EXPIRE_DAYS
				: AuthenticationRules.NO_ACCESS_EXPIRE_DAYS);
		Long time = null == accessDetails.getAccessts() ? user.getUpdatets() : accessDetails.getAccessts();
		if (null == rule || null == time) {
			return;
		}
		if (!rule.isValid(time)) {
			throw new ACException(ldap ? ErrorCodes.EAC00211 : ErrorCodes.EAC00011);
		}
	}
}
