/*
 * Applies the first-generation password rules. The shared content checks always run, while the
 * user-id and history-duplicate checks run only for a non-null user. The requester and blacklist
 * overload ignores both extra arguments, so blacklist, no-modification and power-user length rules
 * are never enforced here.
 */
package com.lanmeren.ac.validation;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.rule.PasswordPolicyTypes;

import java.util.Deque;

public class PasswordRuleV1Validator extends PasswordRuleValidator{
	PasswordRuleV1Validator(final AuthenticationConfigDto config) {
		super(config);
	}
	
	@Override
	public void validatePasswordRule(UserDto user, char[] secret, Deque<CredentialsDto> passwordHistory) throws ACException {
		validatePasswordContentPolicy(secret);
		// A null user skips every user-bound check, even when a history is passed.
		if(user != null){
			if(policyTypes.contains(PasswordPolicyTypes.NO_USERID)){
				validatePasswordNoUseridPolicy(user, secret);
			}
			if(passwordHistory != null){
				validateNoDuplicatePasswordPolicy(secret, passwordHistory);
			}
		}
		
	}

	@Override
	public void validatePasswordRule(UserDto user, char[] secret, Deque<CredentialsDto> passwordHistory,
			TrinityPrincipal requestPrincipal, String[] blacklist) throws ACException {
		//Make sure the same rule validation is used for V1
		validatePasswordRule(user, secret, passwordHistory);
		
	}
	
}
