/*
 * Applies the second-generation password rules and stops at the first check that throws. The order
 * is: shared content rules, power-user length limits, user-id rule, blacklist, history duplicates,
 * then the no-modification age rule. Content checks collect all their failures into one EAC60002
 * error, with each rule's error attached as suppressed. The other checks each throw alone. A null
 * user skips the user-bound steps, but content and blacklist rules still apply.
 */
package com.lanmeren.ac.validation;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.rule.MaximumLengthPolicy;
import com.lanmeren.ac.rule.MinimumLengthPolicy;
import com.lanmeren.ac.rule.PasswordPolicy;
import com.lanmeren.ac.rule.PasswordPolicyTypes;
import com.lanmeren.ac.rule.PowerUserRule;

import java.util.Deque;

public class PasswordRuleV2Validator extends PasswordRuleValidator{
	
	private PowerUserRule powerUserRule = new PowerUserRule();
	
	PasswordRuleV2Validator(final AuthenticationConfigDto config) {
		super(config);
	}
	
	@Override
	public void validatePasswordRule(UserDto user, char[] secret, Deque<CredentialsDto> passwordHistory) throws ACException {
		// Runs the full rule set with no requester, so no-modification takes the plain path, and
		// with an empty blacklist array, so the blacklist rule gets no extra entries.
		this.validatePasswordRule(user, secret, passwordHistory, null, new String[0]);
	}

	@Override
	public void validatePasswordRule(UserDto user, char[] secret, Deque<CredentialsDto> passwordHistory,
			TrinityPrincipal requestPrincipal ,String[] blacklist) throws ACException {
	
		validatePasswordContentPolicy(secret);
		if(user != null){
			validatePasswordContentPolicy(user, secret);
			if(policyTypes.contains(PasswordPolicyTypes.NO_USERID)){
				validatePasswordNoUseridPolicy(user, secret);
			}
		}
		
		if(policyTypes.contains(PasswordPolicyTypes.BLACKLIST)){
			validatePasswordBlacklistPolicy(secret, blacklist);
		}
		
		// The blacklist check sits before this return so it also covers secrets checked without a
		// user.
		if(user == null) return;
		
		if(passwordHistory != null){
			validateNoDuplicatePasswordPolicy(secret, passwordHistory);
			if(policyTypes.contains(PasswordPolicyTypes.NO_MODIFICATION)){
				// Without a requester the age rule is always enforced; with one, power users, role
				// administrators or credential resets may bypass it.
				if(null == requestPrincipal){
					validateNoModificationPolicy(user, passwordHistory);
				}else{
					validateNoModificationPolicyWithRequesterPrincipal(requestPrincipal, user, passwordHistory);
				}
			}
		}
		
		
	}
	
	/**
	 * Checks the power-user bounds from SECRET_ADMIN_MIN_LENGTH and SECRET_ADMIN_MAX_LENGTH in
	 * addition to the normal user bounds. For example, a failing minimum of 12 adds the message at
	 * least 12 characters.
	 */
	protected void validatePasswordContentPolicy(UserDto user, char[] secret) throws ACException {
		ACException error = null;
		for(final PasswordPolicyTypes type : policyTypes){
			final PasswordPolicy policy = type.getPasswordPolicy();
			switch (type) {
			case MINIMUM_POWER_USER_LENGTH:
				if(powerUserRule.isValid(user)) {
					int minimum = config.getConfigSettings(ConfigSettings.SECRET_ADMIN_MIN_LENGTH);
					final MinimumLengthPolicy helper = new MinimumLengthPolicy(minimum) ;
					if(! policy.isValid(getNoneNullEmptyCharacterArray(secret), helper)){
						if (null == error)
							error = new ACException(ErrorCodes.EAC60002);
						error.addSuppressed(new ACException(policy.getDefinedErrorCodes(), "at least "+ minimum + " characters."));
					}
				}
				break;
			case MAXIMUM_POWER_USER_LENGTH:
				if(powerUserRule.isValid(user)) {
					int value = config.getConfigSettings(ConfigSettings.SECRET_ADMIN_MAX_LENGTH);
					final MaximumLengthPolicy helper = new MaximumLengthPolicy(value) ;
					if(! policy.isValid(getNoneNullEmptyCharacterArray(secret), helper)){
						if (null == error)
							error = new ACException(ErrorCodes.EAC60002);
						error.addSuppressed(new ACException(policy.getDefinedErrorCodes(), "no more than "+ value + " characters."));
					}
				}
				break;
			//the other type will be deal with PasswordRuleValidator
			default:
				// Other types were already handled by the single-argument overload; continue here
				// acts like break.
				continue;
			}
		}
		if (null != error)
			throw error;
		
	}

	
}
