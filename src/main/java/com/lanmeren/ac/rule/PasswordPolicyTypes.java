/*
 * Chooses which secret policies apply from the configuration and ties each choice to a policy
 * instance. Constants given no policy share the NoPolicy instance, which passes everything; each
 * other constant holds one instance that all callers share, built with fixed values such as 14 for
 * the power-user minimum. getSecretPolicies picks the V1 or V2 path from AUTHC_VERSION; both start
 * from the set implied by the authentication rules string and always add MINIMUM_LENGTH and
 * NO_DUPLICATE.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.dto.AuthenticationConfigDto;

import java.util.EnumSet;

public enum PasswordPolicyTypes {
	
	MINIMUM_LENGTH(new MinimumLengthPolicy(1)),
	MINIMUM_POWER_USER_LENGTH(new MinimumLengthPolicy(14)),
	/**
	 * A maximum of 0 makes MaximumLengthPolicy pass every secret, so these two constants check
	 * nothing by themselves.
	 */
	MAXIMUM_LENGTH(new MaximumLengthPolicy(0)),
	MAXIMUM_POWER_USER_LENGTH(new MaximumLengthPolicy(0)),
	NO_DUPLICATE,
	EXPIRED,
	NO_USERID,
	BLACKLIST,
	NO_MODIFICATION,
	NO_MODIFICATION_POWER_USER_IGNORE,
	NO_MODIFICATION_ROLE_ADMIN_IGNORE,
	PASSWORD_POLICY, // for v1
	LVL_NONE,
	LVL_UPPERCASE(new IncludeAlphabeticUpperCaseCharacterPolicy()), // for v1, v2
	LVL_LOWERCASE(new IncludeAlphabeticLowerCaseCharacterPolicy()), // for v1, v2
	LVL_NUMERIC(new IncludeNumericCharacterPolicy()), // for v1, v2
	LVL_ASCII_SPECIAL(new IncludeAsciiSpecialCharacterPolicy()), // for v1, v2
	LVL_ASCII_DISPLAYABLE(new IncludeAsciiDisplayableCharacterPolicy()), // for v2
	;
	
	private final PasswordPolicy policy;
	
	PasswordPolicyTypes() {
		this(NoPolicy.newInstance());
	}
	

	PasswordPolicyTypes(PasswordPolicy policy) {
		this.policy = policy;
	}
	
	public static EnumSet<PasswordPolicyTypes> getSecretPolicies(AuthenticationConfigDto config) {
		int version = config.getConfigSettings(ConfigSettings.AUTHC_VERSION);
		
		// Versions 1, 0 and any lower value take the V1 path; 2 and above take V2.
		if (version < 2) {
			return getSecretPoliciesV1(config);
		}
		
		return getSecretPoliciesV2(config);
	}
	
	/**
	 * Each enabled setting adds one constant on its own, so no setting implies another.
	 */
	private static EnumSet<PasswordPolicyTypes> getSecretPoliciesV2(AuthenticationConfigDto config) {
		final EnumSet<PasswordPolicyTypes> policies = PasswordPolicyTypes.getSecretPolicies(config.getAuthenticationRules());

		policies.add(MINIMUM_LENGTH);
		policies.add(NO_DUPLICATE);

		if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_SECRET_POLICY_UPPER)) {
			policies.add(LVL_UPPERCASE);
		}

		if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_SECRET_POLICY_LOWER)) {
			policies.add(LVL_LOWERCASE);
		}

		if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC)) {
			policies.add(LVL_NUMERIC);
		}

		if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_SECRET_POLICY_OTHERS)) {
			policies.add(LVL_ASCII_SPECIAL);
		}

		if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_SECRET_POLICY_ASCII)) {
			policies.add(LVL_ASCII_DISPLAYABLE);
		}

		if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_SECRET_NOUSERID)) {
			policies.add(NO_USERID);
		}

		if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_SECRET_BLACKLIST)) {
			policies.add(BLACKLIST);
		}

		if (config.isConfigSettingsEnabled(ConfigSettings.SECRET_NOMODIFY_DAYS)) {
			policies.add(NO_MODIFICATION);
		}

		if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_SECRET_ALLOW_POWER_USER_IGNORE_NOMODIFY_DAYS)) {
			policies.add(NO_MODIFICATION_POWER_USER_IGNORE);
		}

		if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_SECRET_ALLOW_ROLE_ADMIN_IGNORE_NOMODIFY_DAYS)) {
			policies.add(NO_MODIFICATION_ROLE_ADMIN_IGNORE);
		}

		if (config.isConfigSettingsEnabled(ConfigSettings.SECRET_ADMIN_MIN_LENGTH)) {
			policies.add(MINIMUM_POWER_USER_LENGTH);
		}

		if (config.isConfigSettingsEnabled(ConfigSettings.SECRET_USER_MAX_LENGTH)) {
			policies.add(PasswordPolicyTypes.MAXIMUM_LENGTH);
		}

		if (config.isConfigSettingsEnabled(ConfigSettings.SECRET_ADMIN_MAX_LENGTH)) {
			policies.add(PasswordPolicyTypes.MAXIMUM_POWER_USER_LENGTH);
		}

		return policies;
	}
	
	/**
	 * Character classes are added only when the rules string yields PASSWORD_POLICY; then a
	 * numeric secret rules value of 1, 2 or 3 adds a growing set, and any other value adds none.
	 */
	private static EnumSet<PasswordPolicyTypes> getSecretPoliciesV1(AuthenticationConfigDto config) {
		final EnumSet<PasswordPolicyTypes> policies = PasswordPolicyTypes.getSecretPolicies(config.getAuthenticationRules());

		policies.add(MINIMUM_LENGTH);
		policies.add(NO_DUPLICATE);

		if (policies.contains(PASSWORD_POLICY)) {
			final String rules = config.getSecretRules();
			
			if (null != rules && rules.matches("\\d{1,}")) {	// if matched numeric string
				final Integer key = Integer.valueOf(config.getSecretRules());

				// For example, secret rules "2" adds upper case, lower case and numeric, and "3"
				// also adds ASCII special.
				switch(key) {
				case 1: // Case sensitive letters (uppercase and/or lowercase)
					policies.add(LVL_UPPERCASE); // Uppercase letters in the alphabet
					policies.add(LVL_LOWERCASE); // Lowercase letters in the alphabet
					break;
				case 2: // Alphanumeric characters
					policies.add(LVL_UPPERCASE);
					policies.add(LVL_LOWERCASE);
					policies.add(LVL_NUMERIC); // Number digits (0 to 9)
					break;
				case 3: // All ASCII non-alphanumeric characters
					policies.add(LVL_UPPERCASE);
					policies.add(LVL_LOWERCASE);
					policies.add(LVL_NUMERIC);
					policies.add(LVL_ASCII_SPECIAL); // Special characters, such as $#%&*_

					break;
				}
			}
		}

		return policies;
	}
	
	/**
	 * Maps "1" to PASSWORD_POLICY and "2" to PASSWORD_POLICY plus EXPIRED; other numbers, null and
	 * non-numeric text give an empty set. Each result is a new set, so callers may add to it.
	 */
	private static EnumSet<PasswordPolicyTypes> getSecretPolicies(String value) {
		try {
			final Integer key = Integer.valueOf(value);

			switch(key) {
			case 1:
				return EnumSet.of(PASSWORD_POLICY);
			case 2:
				return EnumSet.of(PASSWORD_POLICY, EXPIRED);
			default:
				return EnumSet.noneOf(PasswordPolicyTypes.class);
			}
		} catch (NumberFormatException e) {
			// non-numeric value means no policy
		}
		
		return EnumSet.noneOf(PasswordPolicyTypes.class);
	}
	
	public PasswordPolicy getPasswordPolicy() {
		return policy;
	}

}
