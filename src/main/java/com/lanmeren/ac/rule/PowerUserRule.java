/*
 * True only for a non-null user whose type is "R"; LdapAuthenticateRule uses it to exclude such
 * users.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.dto.UserDto;

public class PowerUserRule implements Rule {

	public boolean isValid(UserDto dto) {
		if (null != dto && "R".equals(dto.getType())) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public RuleTypes getType() {
		return RuleTypes.GENERAL;
	}
}
